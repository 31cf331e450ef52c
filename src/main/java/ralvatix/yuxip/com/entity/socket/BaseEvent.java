/*
 * Socket event base that stores the event name in the command field.
 */
package ralvatix.yuxip.com.entity.socket;

//socket事件基类
public abstract class BaseEvent {

    public String getEvent() {
        return command;
    }

    public void setEvent(String event) {
        this.command = event;
    }

    String command;

}
