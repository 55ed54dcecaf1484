/*
 * Shared RxJava 2 type names, method names and string values used when writing matching rules.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava;

public final class RxJavaConstants {
    /**
     * One shared empty array for describing no-argument method signatures.
     */
    public static final String[] NO_ARGS = new String[0];

    public static final String SINGLE_OBSERVER = "io.reactivex.SingleObserver";
    public static final String ON_SUCCESS_METHOD = "onSuccess";

    public static final String MAYBE_OBSERVER =  "io.reactivex.MaybeObserver";

    /**
     * The string "this", the same target name the Reactive Streams rules pass to their data
     * gatherers.
     */
    public static final String THIS = "this";
    public static final String DISPOSABLE = "io.reactivex.disposables.Disposable";
    public static final String DISPOSE_METHOD = "dispose";


}
