package com.fenvetra.ee.agent.appagent.kernel;

import java.util.Observable;
import java.util.Observer;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton scope, so all registered observers share one notifier and see every enable or disable
 * broadcast.
 */
@Singleton
public class HotEnableDisableNotifier extends Observable {

    @Inject
    public HotEnableDisableNotifier(){
    }

    /**
     * setChanged must come first, because java.util.Observable only notifies observers when the
     * changed flag is set, and notifyObservers clears it again.
     */
    public void notifyEnableDisableListeners(boolean enable) {
        setChanged();
        notifyObservers(enable);
    }

    /**
     * Allows an observer to be added to this notifier
     *
     * @param observer Observer
     */
    public void registerHotEnableDisableObserver(Observer observer) {
        addObserver(observer);
    }

    /**
     * Removes the given observer from this notifier
     *
     * @param observer Observer
     */
    public void deregisterEnableDisableListeners(Observer observer) {
        deleteObserver(observer);
    }

}
