/*
 * Runs native code inside a NativeActivity but swaps in its own drawing surface and a hidden text
 * field for soft-keyboard input. onCreate detaches the window surface and installs a SurfaceView
 * whose holder reports to this activity. It also adds an invisible EditText. Native code calls
 * enableInput, which posts the request to a Handler, so onEnableInput runs on the thread that ran
 * onCreate. m_inputMode then decides where key events go and how edits reach native OnInputText.
 * Half-screen mode forwards each edit as it happens; full-screen mode sends the whole text on an
 * editor action. OnInputMgrShow tells native code whether the keyboard is shown.
 */
package com.jallevio.gammacommon;

import android.app.NativeActivity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public class GammaActivity extends NativeActivity implements TextWatcher, TextView.OnEditorActionListener {
	static final int INPUT_DISABLE = 0;
	static final int INPUT_HALFSCREEN = 1;
	static final int INPUT_FULLSCREEN = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("GammaActivity", "SD card state:" + Environment.getExternalStorageState());
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		// takeSurface(null) stops the window from giving its own surface to NativeActivity, so the
		// SurfaceView added next, whose callbacks go to this activity, supplies the surface
		// instead.
		window.takeSurface(null);
		
		m_mainView = new SurfaceView(this);
		m_mainView.getHolder().addCallback(this);
		setContentView(m_mainView);
		
		m_InputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		m_inputMode = INPUT_DISABLE;
		m_editText = new EditText(this);
		m_editText.addTextChangedListener(this);
		m_editText.setOnEditorActionListener(this);
		addContentView(m_editText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The field stays in the layout so it can take focus and keyboard input, but is hidden
		// until onEnableInput shows it.
		m_editText.setVisibility(View.INVISIBLE);
		m_hMessageReciever = new Handler(){
			@Override
			public void handleMessage(Message Msg) {
				onEnableInput(Msg.what != 0, (String)Msg.obj);
			}
		};
		m_Clipboar = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
	}
	
	public void exit(){
		finish();
		Process.killProcess(Process.myPid());
	}
	/**
	 * With input disabled, keys take NativeActivity's path to native code; otherwise they go
	 * through the window's view tree first so the focused EditText gets them, falling back to
	 * KeyEvent.dispatch with this activity as receiver.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean bResult = false;
		if (m_inputMode == INPUT_DISABLE){
			bResult = super.dispatchKeyEvent(event);
		} else{
			onUserInteraction();
			Window win = getWindow();
			if(win.superDispatchKeyEvent(event)){
				bResult = true;
			} else {
				View decor = win.getDecorView();
				if (decor == null)
					bResult = event.dispatch(this, null, this);
				else
					bResult = event.dispatch(this, decor.getKeyDispatcherState(), this);
			}
		}
		return bResult;
	}
	public void enableInput(boolean bEnable, String sFullScreenInitText){
		if (m_editText != null){
			// what is 1 to enable and 0 to disable; a null text later selects half-screen mode.
			Message Msg = m_hMessageReciever.obtainMessage( bEnable ? 1 : 0, sFullScreenInitText);
			m_hMessageReciever.sendMessage(Msg);
		}
	}
	private void onEnableInput(boolean bEnable, String sFullScreenInitText) {
		if (m_editText == null)
			return;
		m_editText.setVisibility(View.VISIBLE);
		// If the field cannot take focus the method returns here with the mode unchanged.
		if (false == m_editText.requestFocus())
			return;
		if (!bEnable){
			m_inputMode = INPUT_DISABLE;
			m_editText.setVisibility(View.INVISIBLE);
			m_InputMgr.hideSoftInputFromWindow(m_editText.getWindowToken(), 0);
			OnInputMgrShow(false);
		} else {
			float yOffset = 0;
			int nFlag = m_editText.getImeOptions() & (~EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			int nSelectPos;
			int inputMode = INPUT_FULLSCREEN;
			m_inputMode = INPUT_DISABLE;
			// Null text means half-screen. The extract UI is suppressed. The field holds one space
			// so a backspace still yields a change event. A y offset of 100000 moves the field out
			// of the visible area.
			if (sFullScreenInitText == null){
				inputMode = INPUT_HALFSCREEN;
				nFlag |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
				sFullScreenInitText = " ";
				yOffset = 100000;
			}
			// The cursor goes after the initial text, e.g. "abc" gives selection 3,3, so typing
			// appends.
			nSelectPos = sFullScreenInitText.length();
			m_editText.setImeOptions(nFlag);
			m_editText.setInputType(InputType.TYPE_CLASS_TEXT);
			m_editText.setText(sFullScreenInitText);
			m_editText.setY(yOffset);
			m_editText.setSelection(nSelectPos, nSelectPos);
			m_InputMgr.showSoftInput(m_editText, 0);
			OnInputMgrShow(true);
			// 文本设置完成后再切换模式, 避免设置初始文本时触发输入回调
			m_inputMode = inputMode;
		}
	}
	public void SetClipboard(String strPlainText){
		synchronized (m_Clipboar) {
			ClipData mClipText = ClipData.newPlainText("text", strPlainText);
			m_Clipboar.setPrimaryClip(mClipText);
		}
	}
	public String GetClipboard(){
		synchronized (this) {
			ClipData clip = m_Clipboar.getPrimaryClip();
			// Returns "" when there is no clip, it has no items, or its first item has no text;
			// only the first item is read.
			if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null)
				return "";
			return clip.getItemAt(0).getText().toString();
		}
	}
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Full-screen mode copies the whole field text char by char and sends it on any editor
		// action; half-screen edits were already sent by onTextChanged.
		if (INPUT_FULLSCREEN == m_inputMode){
			CharSequence s = v.getText();
			char[] buffer = new char[s.length()];
			for (int i = 0; i < s.length(); i++){
				buffer[i] = s.charAt(i);
			}
			OnInputText(buffer, s.length());
		}
		// Only IME_ACTION_DONE ends input; returning false lets the EditText run its default
		// action handling too.
		if (EditorInfo.IME_ACTION_DONE == actionId)
			FinishInput();
		return false;
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// After each half-screen edit the field is reset to one space. The mode is dropped during
		// the replace so the reset's own onTextChanged call is not forwarded, then restored.
		if (INPUT_HALFSCREEN == m_inputMode){
			m_inputMode = INPUT_DISABLE;
			s.replace(0, s.length(), " ");
			m_inputMode = INPUT_HALFSCREEN;
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Example: with " " in the field, typing "a" gives start 1, before 0, count 1 and sends
		// {'a'}; a backspace gives start 0, before 1, count 0 and sends {'\0'}. Each removed char
		// becomes a leading '\0' ahead of the inserted chars.
		if (before == count && count == 0)
			return;
		if (INPUT_HALFSCREEN == m_inputMode){	
			char[] buffer = new char[before + count];
			for (int i = 0; i < before; i++)
				buffer[i] = '\0';
			for (int i = 0; i < count; i++)
				buffer[before + i] = s.charAt(start + i);
			OnInputText(buffer, before + count);
		}
	}
	
	public void FinishInput(){
		// Focus returns to the SurfaceView before the field and keyboard are hidden, then native
		// code is told the keyboard is gone.
		m_mainView.requestFocus();
		m_inputMode = INPUT_DISABLE;
		m_editText.setVisibility(View.INVISIBLE);
		m_InputMgr.hideSoftInputFromWindow(m_editText.getWindowToken(), 0);
		OnInputMgrShow(false);
	}
	private ClipboardManager m_Clipboar;
	private SurfaceView m_mainView;
	/**
	 * Holds one of the INPUT_ constants; dispatchKeyEvent and the text callbacks read it to choose
	 * routing and forwarding.
	 */
	private int m_inputMode = INPUT_DISABLE;
	private InputMethodManager m_InputMgr;
	private EditText m_editText;
	private Handler m_hMessageReciever;
	private native void OnInputText(char[] text, int count);
	private native void OnInputMgrShow(boolean bShow);
}
