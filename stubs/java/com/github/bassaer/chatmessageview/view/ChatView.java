// Stand-in for com.github.bassaer:chatmessageview's ChatView (the library is not served here).
package com.github.bassaer.chatmessageview.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.bassaer.chatmessageview.model.IChatUser;
import com.github.bassaer.chatmessageview.model.Message;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A chat: the message list (with pull to refresh) above an input field and a send button.
 * send adds a right-hand bubble, receive a left-hand one, each with the sender's name and icon,
 * the text and the send time; a date line goes before the first message of each day.
 */
public class ChatView extends LinearLayout {

    private final SwipeRefreshLayout swipeRefresh;
    private final ScrollView scrollView;
    private final MessageView messageView;
    private final EditText input;
    private final ImageButton sendButton;
    private int rightBubbleColor = 0xFF5EB3E4;
    private int leftBubbleColor = 0xFFEEEEEE;
    private int rightMessageTextColor = Color.WHITE;
    private int leftMessageTextColor = Color.BLACK;
    private int usernameTextColor = Color.GRAY;
    private int sendTimeTextColor = Color.GRAY;
    private int dateSeparatorColor = Color.GRAY;
    private int messageMarginTop;
    private int messageMarginBottom;

    public ChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        messageView = new MessageView(context);
        scrollView = new ScrollView(context);
        scrollView.addView(messageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        swipeRefresh = new SwipeRefreshLayout(context);
        swipeRefresh.setEnabled(false);
        swipeRefresh.addView(scrollView);
        addView(swipeRefresh, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout inputRow = new LinearLayout(context);
        inputRow.setGravity(Gravity.CENTER_VERTICAL);
        input = new EditText(context);
        inputRow.addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        sendButton = new ImageButton(context);
        sendButton.setBackgroundColor(Color.TRANSPARENT);
        sendButton.setImageResource(android.R.drawable.ic_menu_send);
        inputRow.addView(sendButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(inputRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setRightBubbleColor(int color) { rightBubbleColor = color; }

    public void setLeftBubbleColor(int color) { leftBubbleColor = color; }

    public void setRightMessageTextColor(int color) { rightMessageTextColor = color; }

    public void setLeftMessageTextColor(int color) { leftMessageTextColor = color; }

    public void setUsernameTextColor(int color) { usernameTextColor = color; }

    public void setSendTimeTextColor(int color) { sendTimeTextColor = color; }

    public void setDateSeparatorColor(int color) { dateSeparatorColor = color; }

    public void setMessageMarginTop(int px) { messageMarginTop = px; }

    public void setMessageMarginBottom(int px) { messageMarginBottom = px; }

    public void setSendIcon(int resId) { sendButton.setImageResource(resId); }

    public void setSendButtonColor(int color) { sendButton.setColorFilter(color); }

    public void setEnableSendButton(boolean enable) { sendButton.setEnabled(enable); }

    public void setOnClickSendButtonListener(View.OnClickListener listener) { sendButton.setOnClickListener(listener); }

    public void setEnableSwipeRefresh(boolean enable) { swipeRefresh.setEnabled(enable); }

    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) { swipeRefresh.setOnRefreshListener(listener); }

    public void setRefreshing(boolean refreshing) { swipeRefresh.setRefreshing(refreshing); }

    public void setInputTextHint(String hint) { input.setHint(hint); }

    public String getInputText() { return input.getText().toString(); }

    public void setInputText(String text) { input.setText(text); }

    public void addInputChangedListener(TextWatcher watcher) { input.addTextChangedListener(watcher); }

    public MessageView getMessageView() { return messageView; }

    public void send(Message message) { addMessage(message, true); }

    public void receive(Message message) { addMessage(message, false); }

    private void addMessage(Message message, boolean right) {
        Context context = getContext();
        String day = DateFormat.getDateInstance().format(message.getSendTime().getTime());
        if (!day.equals(messageView.lastDay)) {
            messageView.lastDay = day;
            TextView separator = text(day, dateSeparatorColor, 12);
            separator.setGravity(Gravity.CENTER);
            messageView.addView(separator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        IChatUser user = message.getUser();
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(VERTICAL);
        column.setGravity(right ? Gravity.END : Gravity.START);
        column.addView(text(user == null ? "" : user.getName(), usernameTextColor, 12));
        TextView bubble = text(message.getText(), right ? rightMessageTextColor : leftMessageTextColor, 16);
        GradientDrawable background = new GradientDrawable();
        background.setColor(right ? rightBubbleColor : leftBubbleColor);
        background.setCornerRadius(dp(12));
        bubble.setBackground(background);
        bubble.setPadding(dp(12), dp(8), dp(12), dp(8));
        bubble.setMaxWidth(dp(240));
        column.addView(bubble);
        String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(message.getSendTime().getTime());
        column.addView(text(time, sendTimeTextColor, 12));

        LinearLayout row = new LinearLayout(context);
        row.setGravity(right ? Gravity.END : Gravity.START);
        row.setPadding(dp(8), messageMarginTop, dp(8), messageMarginBottom);
        ImageView icon = null;
        if (!message.isIconHidden() && user != null && user.getIcon() != null) {
            icon = new ImageView(context);
            icon.setImageBitmap(user.getIcon());
            icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        if (icon != null && !right) row.addView(icon, iconParams());
        row.addView(column);
        if (icon != null && right) row.addView(icon, iconParams());
        messageView.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
    }

    private TextView text(String value, int color, int sizeSp) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(sizeSp);
        return view;
    }

    private LayoutParams iconParams() {
        LayoutParams params = new LayoutParams(dp(40), dp(40));
        params.setMargins(dp(4), 0, dp(4), 0);
        return params;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** The list of message rows; removeAll empties it. */
    public static class MessageView extends LinearLayout {

        private String lastDay;

        MessageView(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }

        public void removeAll() {
            removeAllViews();
            lastDay = null;
        }
    }
}
