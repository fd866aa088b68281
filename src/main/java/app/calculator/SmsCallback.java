/*
 * Relays SmsReceiver's new-message signal to one desktop page by redrawing its tile grid through
 * that page's adapter.
 */
package app.calculator;

/**
 * Set as SmsReceiver.callback by the desktop page that holds the sms tile. SmsReceiver calls onSms
 * after counting a new SMS into AppSettings.unreadSms, and the page redraws its tiles so the sms badge
 * shows.
 */
public class SmsCallback {
    public final DesktopFragment fragment;

    public SmsCallback(DesktopFragment fragment) {
        this.fragment = fragment;
    }

    public void onSms() {
        fragment.adapter.notifyDataSetChanged();
    }
}
