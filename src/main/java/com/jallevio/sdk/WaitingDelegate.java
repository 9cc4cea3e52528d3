/*
 * Pairs each pending network request with a progress screen through a numeric id. WaitingNetResult
 * hands out the next id and starts the screen, and CancelNetResult closes that screen. The screen
 * is created later, so a cancel that arrives first is kept in s_cancelled, and the screen then
 * finishes as soon as it is built.
 */
package com.jallevio.sdk;

import android.app.Activity;
import android.widget.ProgressBar;

import java.util.HashMap;
import java.util.HashSet;

//等待网络结果的界面
public class WaitingDelegate extends SDKDelegate {
	private static int s_lastID = 0;
	private static HashMap<Integer, WaitingDelegate> s_waiting = new HashMap<Integer, WaitingDelegate>();
	//界面创建之前就已取消的等待
	private static HashSet<Integer> s_cancelled = new HashSet<Integer>();
	private int m_id;

	public WaitingDelegate(SDKActivity context) {
		super(context);
		m_id = Integer.parseInt(m_activity.getIntent().getStringExtra(SDKActivity.CONTEXT));
		m_activity.setContentView(new ProgressBar(m_activity));
		// remove returns true only for an id that was cancelled before this screen existed.
		if (s_cancelled.remove(m_id))
			m_activity.finish();
		else
			s_waiting.put(m_id, this);
	}

	@Override
	public void Destroy() {
		s_waiting.remove(m_id);
		super.Destroy();
	}

	public static int WaitingNetResult(Activity parent) {
		int id = ++s_lastID;
		SDKActivity.startActivity(parent, SDKActivity.WAITING, String.valueOf(id));
		return id;
	}

	public static void CancelNetResult(int id) {
		WaitingDelegate delegate = s_waiting.remove(id);
		if (delegate != null)
			delegate.m_activity.finish();
		else
			s_cancelled.add(id);
	}
}
