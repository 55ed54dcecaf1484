/*
 * Chooses the name reported for an exit call: a custom exit that carries its own subtype reports
 * that subtype, and any other exit reports its type's name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.enums.EnumHelper;

public class ExitTypeConfiguration {

	/**
	 * Example: CUSTOM with subtype "Cache" is generic; CUSTOM with a null subtype, or with one
	 * equal to EnumHelper's name for the type, is not, and no non-custom type ever is.
	 */
	public static boolean isGenericExitType(TransactionExitPointType exitType, String exitSubtype) {
		return (TransactionExitPointType.CUSTOM == exitType || TransactionExitPointType.CUSTOM_ASYNC == exitType)
				&& exitSubtype != null
				&& !exitSubtype.equals(EnumHelper.getNameForEnumConstant(exitType, exitType));
	}

	public static String getExitTypeName(TransactionExitPointType exitType, String exitSubtype) {
		return isGenericExitType(exitType, exitSubtype) ? exitSubtype : EnumHelper.getName(exitType, exitType);
	}
}
