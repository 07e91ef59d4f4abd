package com.cynefen.myptyoga.global;

import com.cynefen.myptyoga.model.TrainPlan;

/**
 * Events posted over EventBus; handlers are the onEvent* methods of the registered screens.
 */
public class GEvent {

    /**
     * A tagged action: "login" (from the login thread, with the error message on failure),
     * "action_previous" / "action_next" (body test paging).
     */
    public static class ActionEvent {
        public String actionTag;
        public int actionValue;
        public String msg;

        public ActionEvent(String actionTag, int actionValue) {
            this(actionTag, actionValue, null);
        }

        public ActionEvent(String actionTag, int actionValue, String msg) {
            this.actionTag = actionTag;
            this.actionValue = actionValue;
            this.msg = msg;
        }
    }

    /**
     * Seconds left of the verify-code button countdown; isFinish is set on the last event.
     */
    public static class VerifyCountDown {
        public int countDown;
        public boolean isFinish;

        public VerifyCountDown(int countDown, boolean isFinish) {
            this.countDown = countDown;
            this.isFinish = isFinish;
        }
    }

    public static class AddClubEvent {
        public String clubID;

        public AddClubEvent(String clubID) {
            this.clubID = clubID;
        }
    }

    public static class DelPlanEvent {
        public String planID;

        public DelPlanEvent(String planID) {
            this.planID = planID;
        }
    }

    public static class ExePlanEvent {
        public TrainPlan plan;

        public ExePlanEvent(TrainPlan plan) {
            this.plan = plan;
        }
    }

    /**
     * The "add photo" tile was tapped.
     */
    public static class AddImage {
    }

    /**
     * Delete the local photo at imgPath from the list being shared.
     */
    public static class DelImage {
        public String imgPath;

        public DelImage(String imgPath) {
            this.imgPath = imgPath;
        }
    }
}
