// Stand-in for com.github.bassaer:chatmessageview's Message (the library is not served here).
package com.github.bassaer.chatmessageview.model;

import java.util.Calendar;

/**
 * One chat message: who sent it, on which side it shows, its text, its send time and whether the
 * sender's icon is hidden. Made with Message.Builder.
 */
public class Message {

    private IChatUser user;
    private boolean right;
    private String text;
    private Calendar sendTime = Calendar.getInstance();
    private boolean iconHidden;

    public IChatUser getUser() {
        return user;
    }

    public boolean isRight() {
        return right;
    }

    public String getText() {
        return text;
    }

    public Calendar getSendTime() {
        return sendTime;
    }

    public boolean isIconHidden() {
        return iconHidden;
    }

    public static class Builder {

        private final Message message = new Message();

        public Builder setUser(IChatUser user) {
            message.user = user;
            return this;
        }

        public Builder setRight(boolean right) {
            message.right = right;
            return this;
        }

        public Builder setText(String text) {
            message.text = text;
            return this;
        }

        public Builder setSendTime(Calendar sendTime) {
            message.sendTime = sendTime;
            return this;
        }

        public Builder hideIcon(boolean hide) {
            message.iconHidden = hide;
            return this;
        }

        public Message build() {
            return message;
        }
    }
}
