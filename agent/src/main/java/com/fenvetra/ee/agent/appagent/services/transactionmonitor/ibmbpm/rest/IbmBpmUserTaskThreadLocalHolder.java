/*
 * Per-thread storage used by the user task interceptors. It holds a coach request object, a coach
 * response object and an activity record made of a detection flag, an id and a name. The class is
 * a singleton, so every caller shares these same thread-local slots, but each thread sees only its
 * own values. Callers clear the slots so that values from one piece of work are not seen by later
 * work on the same thread. Request and response are removed outright, while the activity record is
 * reset in place.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest;

import com.fenvetra.ee.agent.util.ClearableThreadLocal;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class IbmBpmUserTaskThreadLocalHolder {
    @Inject
    public IbmBpmUserTaskThreadLocalHolder() {
    }

    /**
     * Starts as null on each thread until set.
     */
    private final ClearableThreadLocal<Object> coachRequestObject = new ClearableThreadLocal<Object>() {
        @Override
        protected Object initialValue() {
            return null;
        }
    };
    private final ClearableThreadLocal<Object> coachResponseObject = new ClearableThreadLocal<Object>() {
        @Override
        protected Object initialValue() {
            return null;
        }
    };

    /**
     * Each thread gets its own activity object, created on that thread's first access. All the
     * activity getters and setters below read or change that one object.
     */
    private final ClearableThreadLocal<IbmBpmUserTaskActivity> serviceActivityInfo = new ClearableThreadLocal<IbmBpmUserTaskActivity>() {
        @Override
        protected IbmBpmUserTaskActivity initialValue() {
            return new IbmBpmUserTaskActivity();
        }
    };

    protected Object getCoachRequestObject() {
        return coachRequestObject.get();
    }

    protected void setCoachRequestObject(Object req) {
        coachRequestObject.set(req);
    }

    protected void clearCoachRequestObject() {
        coachRequestObject.remove();
    }

    protected Object getCoachResponseObject() {
        return coachResponseObject.get();
    }

    protected void setCoachResponseObject(Object req) {
        coachResponseObject.set(req);
    }

    protected void clearCoachResponseObject() {
        coachResponseObject.remove();
    }

    protected boolean isMarkedForActivityDetection() {
        return serviceActivityInfo.get().isMarkedForActivityDetection();
    }

    protected String getActivityId() {
        return serviceActivityInfo.get().getActivityId();
    }

    protected String getActivityName() {
        return serviceActivityInfo.get().getActivityName();
    }

    protected void setMarkedForActivityDetection(boolean marked) {
        serviceActivityInfo.get().setMarkedForActivityDetection(marked);
    }

    protected void setActivityId(String activityId) {
        serviceActivityInfo.get().setActivityId(activityId);
    }

    protected void setActivityName(String activityName) {
        serviceActivityInfo.get().setActivityName(activityName);
    }

    /**
     * Resets the thread's existing activity object rather than removing it, so the same instance
     * is kept. Afterwards the flag is false and the id and name are empty strings.
     */
    protected void clearActivity() {
        serviceActivityInfo.get().reset();
    }

    /**
     * A non-static inner class, so each record also keeps a reference to the holder that created
     * it.
     */
    protected class IbmBpmUserTaskActivity {
        protected boolean markedForActivityDetection;
        protected String activityId;
        protected String activityName;

        protected IbmBpmUserTaskActivity() {
            reset();
        }

        protected boolean isMarkedForActivityDetection() {
            return markedForActivityDetection;
        }

        protected void setMarkedForActivityDetection(boolean marked) {
            this.markedForActivityDetection = marked;
        }

        protected String getActivityId() {
            return activityId;
        }

        protected void setActivityId(String activityId) {
            this.activityId = activityId;
        }

        protected String getActivityName() {
            return activityName;
        }

        protected void setActivityName(String activityName) {
            this.activityName = activityName;
        }

        /**
         * Sets the id and name to empty strings rather than null, so the getters return "" after
         * construction or reset unless null is set explicitly.
         */
        protected void reset() {
            markedForActivityDetection = false;
            activityId = "";
            activityName = "";
        }
    }

}
