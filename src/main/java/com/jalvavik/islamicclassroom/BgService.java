/*
 * Runs in the background and polls a server for notifications, then shows them on the device.
 * onStartCommand saves a started flag and schedules the first dNotes call ten seconds later on the
 * shared Timer. dNotes reschedules itself while offline; when online it sends the three stored
 * sync values in a GET request from an AsyncTask. That task saves the returned last_checked, posts
 * one notification per entry, then schedules the next poll unless it was cancelled. onDestroy
 * cancels both the task and the timer, which ends the polling chain.
 */
package com.jalvavik.islamicclassroom;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class BgService extends Service{
	private String serverUrl = "server.example/service";
	/**
	 * Holds at most one request at a time: each poll replaces it, and onDestroy cancels it.
	 */
	private AsyncTask at = null;
	/**
	 * Counter that gives ids 0 to 9 to notifications of unrecognised types, so no more than ten of
	 * those stay shown at once.
	 */
	private int noteId = 0;
	/**
	 * One Timer runs every scheduled poll, so cancelling it in onDestroy discards any poll still
	 * waiting.
	 */
	private Timer timer = new Timer();
	@Override
	public IBinder onBind(Intent intent) {
		// Returns null because the service is only started, never bound.
		return null;
	}
	@Override
	public void onDestroy() {
		if(at!=null){
			at.cancel(true);
		}
		timer.cancel();
		super.onDestroy();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferences sp = getSharedPreferences("icr", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean("service_started", true);
		ed.commit();
		TimerTask tt = new TimerTask(){
			@Override
			public void run() {
				dNotes();
			}
		};
		// The first poll runs after 10 s; later polls follow every ten minutes.
		timer.schedule(tt, 10000);
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * Each path schedules exactly one follow-up poll, so the chain keeps going until the timer or
	 * the task is cancelled.
	 */
	void dNotes(){
		if(!isInternetConnected()){
			// Offline: try again in ten minutes
			TimerTask tt = new TimerTask(){
				@Override
				public void run() {
					dNotes();
				}
			};
			timer.schedule(tt, 600000);
		}else{
			SharedPreferences sp = getSharedPreferences("icr", Context.MODE_PRIVATE);
			// A missing key is sent as an empty parameter.
			String last_sync = "";
			if(sp.contains("last_sync")){
				last_sync = sp.getString("last_sync", "");
			}
			String last_classes_sync = "";
			if(sp.contains("last_classes_sync")){
				last_classes_sync = sp.getString("last_classes_sync", "");
			}
			String last_checked = "";
			if(sp.contains("last_checked")){
				last_checked = sp.getString("last_checked", "");
			}
			// Spaces are sent as %20 instead of +
			final String url = "http://" + serverUrl + "/dnots.php?last_sync=" + URLEncoder.encode(last_sync).replace("+", "%20") +
					"&last_classes_sync=" + URLEncoder.encode(last_classes_sync).replace("+", "%20") + 
					"&last_checked=" + URLEncoder.encode(last_checked).replace("+", "%20");
			Log.d("durl",url);
			// Cancels the previous task so that only one request is ever in flight.
			if(at!=null){
				at.cancel(true);
				at = null;
			}
			at = new AsyncTask(){
				@Override
				protected Object doInBackground(Object... params) {
					DefaultHttpClient client = new DefaultHttpClient();
					HttpGet httpGet = new HttpGet(url);
					try {
						HttpResponse execute = client.execute(httpGet);
						if(execute.getStatusLine().getStatusCode()==200){
							InputStream content = execute.getEntity().getContent();
							
							BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
							String s = "";
							String response = "";
							while ((s = buffer.readLine()) != null) {
							    response += s;
							}
							buffer.close();
							JSONObject tjo = new JSONObject(response);
							SharedPreferences sp = getSharedPreferences("icr", Context.MODE_PRIVATE);
							SharedPreferences.Editor ed = sp.edit();
							// Saved before the notifications are shown; if the key is missing, a
							// JSONException skips everything below.
							ed.putString("last_checked", tjo.getString("last_checked"));
							ed.commit();
							
							JSONArray ja = tjo.getJSONArray("nots");
							for(int i=0;i<ja.length();i++){
								JSONObject jo = ja.getJSONObject(i);
								// Each entry needs subject, message and type; if one is missing,
								// the remaining entries are abandoned through the catch.
								showNotification(jo.getString("subject"), jo.getString("message"), jo.getString("type"));
							}
							
						}
					} catch (Exception e) {
						// Network and parse failures are only logged, and the next poll is still
						// scheduled; a non-200 status is skipped without a log.
						Log.d("sync_error",String.valueOf(e.getMessage()));
					}
					// Poll again in ten minutes
					TimerTask tt = new TimerTask(){
						@Override
						public void run() {
							dNotes();
						}
					};
					// A cancelled task does not reschedule, which stops a replaced or destroyed
					// task from starting a second chain.
					if(!isCancelled()) timer.schedule(tt, 600000);
					return null;
				}
				
			};
			at.execute();
		}
	}
	void showNotification(String subject,String body,String type){
		// Example: after ids 0 to 9 have been used, noteId is 10, so it resets and the next
		// notification reuses id 0 and replaces the oldest.
		if(noteId==10){
			noteId=0;
		}
		int id = noteId;
		noteId++;
		NotificationManager NM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder notify = new Notification.Builder(getApplicationContext()).setSmallIcon(R.drawable.noti).setTicker("Islamic Class Room");
		notify.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
		notify.setAutoCancel(true);
		Intent intent = new Intent();
		// The type picks the screen to open and a fixed id; for example, "class" opens
		// ClassActivity with id 12 and replaces the previous class notification.
		if(type.equals("question")){
			intent.setComponent(new ComponentName(this, MainActivity.class));
			id=11;
		}else if(type.equals("class")){
			intent.setComponent(new ComponentName(this, ClassActivity.class));
			id=12;
		}else if(type.equals("swalath")){
			intent.setComponent(new ComponentName(this, SwalathActivity.class));
			id=13;
		}else if(type.equals("update")){
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=com.jalvavik.islamicclassroom"));
			id=14;
		}else{
			intent.setComponent(new ComponentName(this, LauncherActivity.class));
		}
		PendingIntent pending = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
		notify.setContentTitle(subject).setContentText(body).setContentIntent(pending);
		NM.notify(id, notify.getNotification());
	}
	/**
	 * Also returns true while a connection is still being made; with no active network it returns
	 * false.
	 */
	boolean isInternetConnected(){
		ConnectivityManager cm =(ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = false;
		if(activeNetwork!=null){
			isConnected = activeNetwork.isConnectedOrConnecting();
		}
		return isConnected;
	}
}
