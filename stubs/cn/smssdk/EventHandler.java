/*
 * Stand-in for Mob SMSSDK 2.x's cn.smssdk.EventHandler (see SMSSDK.java).
 */
package cn.smssdk;

public class EventHandler {
    /** event: SMSSDK.EVENT_*; result: SMSSDK.RESULT_*; data: a Throwable on error. */
    public void afterEvent(int event, int result, Object data) {
    }
}
