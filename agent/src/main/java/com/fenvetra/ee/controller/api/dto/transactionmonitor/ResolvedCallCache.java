/*
 * Pools ResolvedCall objects in four static lists, one per count of call names from one to four,
 * so they can be reused instead of allocated anew. Each acquire method locks its list, takes the
 * last pooled object or constructs one sized for that count, and fills it with the given names and
 * call type. release picks the list by the length of getCallNames(), resets the object and keeps
 * it only while that list holds fewer than MAX_ELEMS entries. Each list is guarded by its own
 * monitor, so calls for different name counts do not block each other.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.util.collections.CollectionHelper;

import java.util.ArrayList;

@UiCodeGen
@TSCodeGen(exclude = true)
public class ResolvedCallCache {

    /**
     * Holds reset one-name calls; the next three lists do the same for two, three and four names.
     */
    private static final ArrayList<ResolvedCall> resolvedCallOneStringCache = new ArrayList<ResolvedCall>();
    private static final ArrayList<ResolvedCall> resolvedCallTwoStringCache = new ArrayList<ResolvedCall>();
    private static final ArrayList<ResolvedCall> resolvedCallThreeStringCache = new ArrayList<ResolvedCall>();
    private static final ArrayList<ResolvedCall> resolvedCallFourStringCache = new ArrayList<ResolvedCall>();

    /**
     * Per-list cap checked in release: once a list holds 50000 entries, further released objects
     * of that size are not kept.
     */
    private static final int MAX_ELEMS = 50000;

    /**
     * Locks and empties each list in turn, so another thread may add to an already cleared list
     * before the later ones are cleared.
     */
    public static void clear() {
        synchronized(resolvedCallOneStringCache) {
            resolvedCallOneStringCache.clear();
        }
        synchronized(resolvedCallTwoStringCache) {
            resolvedCallTwoStringCache.clear();
        }
        synchronized(resolvedCallThreeStringCache) {
            resolvedCallThreeStringCache.clear();
        }
        synchronized(resolvedCallFourStringCache) {
            resolvedCallFourStringCache.clear();
        }
    }

    public static ResolvedCall acquireOneString(String oneString, CallType typeId) {
        synchronized(resolvedCallOneStringCache) {
            ResolvedCall callToReturn;
            final int numElements = resolvedCallOneStringCache.size();
            if (numElements == 0) {
                callToReturn = new ResolvedCall(1);
            } else {
                // Takes the most recently released entry, so each pool is used last-in first-out.
                callToReturn = CollectionHelper.removeAt(resolvedCallOneStringCache, numElements - 1);
            }
            // Runs on both new and reused objects, so the returned call always carries the
            // arguments given here.
            callToReturn.oneStringSet(oneString, typeId);
            return callToReturn;
        }
    }

    public static ResolvedCall acquireTwoString(String callNameOne, String callNameTwo, CallType typeId) {
        synchronized(resolvedCallTwoStringCache) {
            ResolvedCall callToReturn;
            final int numElements = resolvedCallTwoStringCache.size();
            if (numElements == 0) {
                callToReturn = new ResolvedCall(2);
            } else {
                callToReturn = CollectionHelper.removeAt(resolvedCallTwoStringCache, numElements - 1);
            }
            callToReturn.twoStringSet(callNameOne, callNameTwo, typeId);
            return callToReturn;
        }
    }

    public static ResolvedCall acquireThreeString(String callNameOne, String callNameTwo, String callNameThree, CallType typeId) {
        synchronized(resolvedCallThreeStringCache) {
            ResolvedCall callToReturn;
            final int numElements = resolvedCallThreeStringCache.size();
            if (numElements == 0) {
                callToReturn = new ResolvedCall(3);
            } else {
                callToReturn = CollectionHelper.removeAt(resolvedCallThreeStringCache, numElements - 1);
            }
            callToReturn.threeStringSet(callNameOne, callNameTwo, callNameThree, typeId);
            return callToReturn;
        }
    }

    public static ResolvedCall acquireFourString(String callNameOne, String callNameTwo, String callNameThree, String callNameFour, CallType typeId) {
        synchronized(resolvedCallFourStringCache) {
            ResolvedCall callToReturn;
            final int numElements = resolvedCallFourStringCache.size();
            if (numElements == 0) {
                callToReturn = new ResolvedCall(4);
            } else {
                callToReturn = CollectionHelper.removeAt(resolvedCallFourStringCache, numElements - 1);
            }
            callToReturn.fourStringSet(callNameOne, callNameTwo, callNameThree, callNameFour, typeId);
            return callToReturn;
        }
    }

    /**
     * The caller must stop using the object after this call, since a later acquire may hand it out
     * again with new names. A name array whose length is not 1 to 4 matches no case, and the
     * object is simply not pooled.
     */
    public static void release(ResolvedCall resolvedCall) {
        switch(resolvedCall.getCallNames().length) {
            case 1:
                synchronized(resolvedCallOneStringCache) {
                    if (resolvedCallOneStringCache.size() < MAX_ELEMS) {
                        // Resets only when the object is kept, so a call dropped at the cap is
                        // left unchanged.
                        resolvedCall.reset();
                        resolvedCallOneStringCache.add(resolvedCall);
                    }
                }
                break;
            case 2:
                synchronized(resolvedCallTwoStringCache) {
                    if (resolvedCallTwoStringCache.size() < MAX_ELEMS) {
                        resolvedCall.reset();
                        resolvedCallTwoStringCache.add(resolvedCall);
                    }
                }
                break;
            case 3:
                synchronized(resolvedCallThreeStringCache) {
                    if (resolvedCallThreeStringCache.size() < MAX_ELEMS) {
                        resolvedCall.reset();
                        resolvedCallThreeStringCache.add(resolvedCall);
                    }
                }
                break;
            case 4:
                synchronized(resolvedCallFourStringCache) {
                    if (resolvedCallFourStringCache.size() < MAX_ELEMS) {
                        resolvedCall.reset();
                        resolvedCallFourStringCache.add(resolvedCall);
                    }
                }
                break;
        }

    }
}
