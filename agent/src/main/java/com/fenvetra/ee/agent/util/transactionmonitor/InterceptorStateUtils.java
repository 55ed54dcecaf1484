/*
 * Packs interceptor state into a single Byte of flag bits and merges a parent's state with the
 * current one by bitwise OR. A CrossAppBreadCrumb is treated as a wrapper: its wrapped object is
 * read, merged and written back, and the breadcrumb itself is returned. A zero byte is turned into
 * null, so merge results represent "no flags" as null.
 */
package com.fenvetra.ee.agent.util.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CrossAppBreadCrumb;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class InterceptorStateUtils {
  static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.InterceptorStateUtils");

  private static byte ZERO_BYTE = 0;

  public static Object mergeStatus(Object parentInterceptorState, boolean ownsCrc) {
    // ownsCrc maps to bit 0x1, the same bit calculateState sets for ownsCRC. False passes null,
    // which leaves the parent state unchanged.
    return mergeStatus(parentInterceptorState, ownsCrc ? Byte.valueOf((byte)1) : null);
  }

  public static Object mergeStatus(Object parentInterceptorState, Byte currentInterceptorState)
  {
    Object byteInterceptorState = parentInterceptorState;
    if ((parentInterceptorState instanceof CrossAppBreadCrumb)) {
      byteInterceptorState = ((CrossAppBreadCrumb)parentInterceptorState).getWrappedStateObject();
    }

    Object retValue = null;

    // A null on either side yields the other side unchanged. A non-Byte parent state is replaced
    // by the current state with a warning.
    if (byteInterceptorState == null) {
      retValue = currentInterceptorState;
    } else if (currentInterceptorState == null) {
      retValue = byteInterceptorState;
    } else if ((byteInterceptorState instanceof Byte)) {
      retValue = mergeStatusByte((Byte)byteInterceptorState, currentInterceptorState);
    } else {
      logger.warn("Interceptor return state is not of Byte type");
      retValue = currentInterceptorState;
    }

    // The breadcrumb is updated and returned, so the caller keeps the same wrapper object.
    if ((parentInterceptorState instanceof CrossAppBreadCrumb)) {
      ((CrossAppBreadCrumb)parentInterceptorState).setWrappedStateObject(returnNullWhenZero(retValue));
      return parentInterceptorState;
    }
    return returnNullWhenZero(retValue);
  }

  private static Object mergeStatusByte(Byte parentInterceptorState, Byte currentInterceptorState) {
    // OR keeps every flag set by either side; for example, 0x05 | 0x02 gives 0x07.
    Object retValue = Byte.valueOf((byte)(parentInterceptorState.byteValue() | currentInterceptorState.byteValue()));
    return returnNullWhenZero(retValue);
  }

  private static Object returnNullWhenZero(Object retValue) {
    if (((retValue instanceof Byte)) && (((Byte)retValue).byteValue() == ZERO_BYTE)) {
      return null;
    }
    return retValue;
  }

  /**
   * Bit layout: 0x1 ownsCRC, 0x2 ownsCTC, 0x4 SEP, 0x8 transient BT, 0x10 live-mode BT. All false
   * gives Byte 0, not null, unlike the merge methods.
   */
  public static Object calculateState(boolean discoveredSEP, boolean discoveredTransientBT, boolean discoveredLiveModeBT, boolean ownsCRC, boolean ownsCTC) {
    byte state = 0;

    if (discoveredSEP) {
      state = (byte)(state | 0x4);
    }
    if (discoveredTransientBT) {
      state = (byte)(state | 0x8);
    }
    if (discoveredLiveModeBT) {
      state = (byte)(state | 0x10);
    }
    if (ownsCRC) {
      state = (byte)(state | 0x1);
    }
    if (ownsCTC)
      state = (byte)(state | 0x2);
    return Byte.valueOf(state);
  }

  public static boolean isBitSetInState(Object state, byte bitToCheck)
  {
    Object byteState = state;
    if ((state instanceof CrossAppBreadCrumb)) {
      byteState = ((CrossAppBreadCrumb)byteState).getWrappedStateObject();
    }

    if (!(byteState instanceof Byte)) {
      return false;
    }

    // True only when every bit of the mask is set, so a mask such as 0x3 needs both ownership
    // bits. A null or non-Byte state gives false.
    return (((Byte)byteState).byteValue() & bitToCheck) == bitToCheck;
  }
}
