/*
 * Schedules and cancels local notifications through AlarmManager for two commands. Scheduling
 * parses a JSON object with id, text, action and sound. It packs those values with the icon and
 * app-name resource ids into a broadcast intent for NotificationReceiver and sets a wake-up alarm
 * delaySec seconds from now. Both paths use the hashCode of the id as the PendingIntent request
 * code, and that shared code is how cancel finds the alarm scheduled under the same id.
 */
package com.alsano;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NotificationPlugin extends BasePlugin {

	private static final String SCHEDULE_NOTIFICATION_COMMAND = "notification_schedule";
	private static final String CANCEL_NOTIFICATION_COMMAND = "notification_cancel";
	/**
	 * A value of 0 makes the receiver fall back to the package name as the title.
	 */
	private int m_AppName = 0;
	private int m_IconId = 0;

	public NotificationPlugin(int iconId, int appName) {
		m_AppName = appName;
		m_IconId = iconId;
		registerCommand(SCHEDULE_NOTIFICATION_COMMAND);
		registerCommand(CANCEL_NOTIFICATION_COMMAND);
	}

	@Override
	public void OnActivityCreate(BaseActivity activity) {
	}

	@Override
	public void OnActivityStart(BaseActivity activity) {
	}

	@Override
	public void OnActivityStop(BaseActivity activity) {
	}

	@Override
	public void OnActivityPause(BaseActivity activity) {
	}

	@Override
	public void OnActivityResume(BaseActivity activity) {
	}

	@Override
	public void OnActivityDestroy(BaseActivity activity) {
	}

	@Override
	public void OnActivityWindowFocusChanged(BaseActivity activity, boolean bFocused) {
	}

	@Override
	public boolean OnCommand(BaseActivity activity, String strCommand, String strValue, int iValue) {
		if (strCommand.equals(SCHEDULE_NOTIFICATION_COMMAND)) {
			try {
				doScheduleNotification(activity, strValue, iValue);
			} catch (Exception ex) {
				NativeBridge.LogError("doScheduleNotification failed, error=" + ex);
			}
			return true;
		} else if(strCommand.equals(CANCEL_NOTIFICATION_COMMAND)) {
			doCancelNotification(activity, strValue);
			return true;
		}
		return false;
	}

	private void doScheduleNotification(BaseActivity activity, String strJSON, int delaySec) throws JSONException {
		Log.e("doScheduleNotification", "doScheduleNotification");
		JSONTokener tokener = new JSONTokener(strJSON);
		// Throws ClassCastException if the top-level value is not an object, which OnCommand
		// catches.
		JSONObject root = (JSONObject)tokener.nextValue();

		Calendar cal = Calendar.getInstance();
		// The delay is relative to the current wall clock, so 3600 fires one hour from now.
		cal.add(Calendar.SECOND, delaySec);

		final Bundle bun = new Bundle();
		// getString throws if a key is absent, so all four keys are required.
		bun.putString("alarm_id", root.getString("id"));
		bun.putString("alarm_message", root.getString("text"));
		bun.putString("alarm_action", root.getString("action"));
		bun.putString("alarm_sound", root.getString("sound"));
		bun.putInt("icon", m_IconId);
		bun.putInt("app_name", m_AppName);

		final Intent intent = new Intent(activity, NotificationReceiver.class);
		intent.putExtras(bun);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_UPDATE_CURRENT lets a reschedule with the same id refresh the extras, and the new
		// alarm replaces the earlier one for the matching PendingIntent.
		final PendingIntent sender = PendingIntent.getBroadcast(
				activity, root.getString("id").hashCode(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT | NotificationReceiver.IMMUTABLE);

		AlarmManager alarm = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP fires at wall-clock time and wakes the device if it is asleep.
		alarm.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
	}

	private void doCancelNotification(BaseActivity activity, String notifId) {
		final Intent intent = new Intent(activity, NotificationReceiver.class);
		// Extras play no part in intent matching, so this bare intent with the same component and
		// request code matches the scheduled one, and FLAG_CANCEL_CURRENT also cancels that
		// pending intent.
		final PendingIntent sender = PendingIntent.getBroadcast(
				activity, notifId.hashCode(), intent,
				PendingIntent.FLAG_CANCEL_CURRENT | NotificationReceiver.IMMUTABLE);
		AlarmManager alarm = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		alarm.cancel(sender);
	}
}
