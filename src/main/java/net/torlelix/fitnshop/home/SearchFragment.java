/*
 * Search entry screen. It requests the soft keyboard once its view is created and shows a clear
 * button while the box has text. On the keyboard's search action it hides the keyboard, then
 * closes itself and opens the search result through `FitNShopMainActivity`. Work runs through a
 * `Handler` in the order show, hide, finish. The hide step posts finish only after the keyboard
 * reports it was hidden, or at once if no hide happened. The cancel button sends hide with no
 * query, so finish only closes the fragment. `onDestroy` drops pending messages and detaches
 * listeners.
 */
package net.torlelix.fitnshop.home;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fitnshop.fixou.R;

import net.torlelix.fitnshop.FitNShopMainActivity;
import net.torlelix.fitnshop.analytics.LogSender;

public class SearchFragment extends BaseFragment implements View.OnClickListener {
	private final String TAG = SearchFragment.class.getSimpleName();
	/**
	 * Message ids for the handler; `msg.obj` on hide and finish carries the query string or null.
	 */
	private final int MSG_SHOW_KEYBOARD = 97;
	private final int MSG_HIDE_KEYBOARD = 98;
	private final int MSG_FINISH_FRAGMENT = 99;

	private Button cancelButton, clearButton;
	private EditText searchEdit;
	private InputMethodManager inputMethodManager;
	
	public SearchFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate()+");

		// Called in `onCreate`, so the fragment must already be attached to an activity here.
		inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView()+");
		// The view is inflated once and reused later. Listeners and the keyboard request are set
		// up only on that first inflation.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_search, container, false);
			cancelButton = (Button) rootView.findViewById(R.id.btn_search_cancel);
			clearButton = (Button) rootView.findViewById(R.id.btn_search_edit_cancel);
			searchEdit = (EditText) rootView.findViewById(R.id.edit_search_text);

			cancelButton.setOnClickListener(this);
			clearButton.setOnClickListener(this);
			clearButton.setVisibility(View.INVISIBLE);
			searchEdit.setOnEditorActionListener(editorActionListener);
			searchEdit.addTextChangedListener(textWatcher);
			
			// Posted rather than called directly, so focus and the keyboard request run after the
			// view has been returned and attached.
			showKeyboard();
		}
		return rootView;
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_SHOW_KEYBOARD:
					if (inputMethodManager != null && searchEdit != null) {
						searchEdit.requestFocus();
						inputMethodManager.showSoftInput(searchEdit, 0);
					}
					break;

				case MSG_HIDE_KEYBOARD:
					boolean result = false;
					if (inputMethodManager != null && searchEdit != null) {
						// the message is recycled after dispatch, so keep its payload for the callback
						final Object query = msg.obj;
						final ResultReceiver receiver = new ResultReceiver(null) {
							@Override
							protected void onReceiveResult(int resultCode,
														   Bundle resultData) {
								if (InputMethodManager.RESULT_HIDDEN == resultCode) {
									Log.d(TAG, "MSG_FINISH_FRAGMENT, SoftKeyboard hide success - close fragment");
									// Routed back through the handler so the close runs from the
									// message queue instead of inside the receiver callback.
									obtainMessage(MSG_FINISH_FRAGMENT, query).sendToTarget();
								}
							}
						};
						result = inputMethodManager.hideSoftInputFromWindow(searchEdit.getApplicationWindowToken(), 0, receiver);
					}
					// False means the hide request was not made or no keyboard was showing, so the
					// fragment closes right away with the same query.
					if (!result) {
						// SoftKeyBoard is already hide.
						Log.d(TAG, "MSG_FINISH_FRAGMENT, SoftKeyboard state off - close fragment");
						obtainMessage(MSG_FINISH_FRAGMENT, msg.obj).sendToTarget();
					}
					break;
				case MSG_FINISH_FRAGMENT:
					Activity act = getActivity();
					if (act instanceof FitNShopMainActivity) {
						FitNShopMainActivity parent = (FitNShopMainActivity) act;
						// Closes the search fragment before opening the result, so the result
						// screen replaces it.
						parent.closeFragment(TAG);

						// A null query (from the cancel button) closes the fragment without
						// opening a result.
						if (msg.obj != null) {
							parent.openSearchResult((String)msg.obj);
						}
					}
					break;
			}
		}
	};

	private void showKeyboard() {
		Log.d(TAG, "ShowSoftKeyborad()+");
		sendMessage(MSG_SHOW_KEYBOARD);
	}

	private void hideKeyboard() {
		Log.d(TAG, "ShowSoftKeyborad()+");
		sendMessage(MSG_HIDE_KEYBOARD);
	}

	/**
	 * Skips posting while the same id is already queued, so repeated taps collapse into one
	 * message. After `onDestroy` the handler is null and nothing is sent.
	 */
	private void sendMessage(int msgId) {
		if (handler != null && !handler.hasMessages(msgId)) {
			handler.sendEmptyMessage(msgId);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.btn_search_cancel:
				hideKeyboard();
				break;

			case R.id.btn_search_edit_cancel:
				searchEdit.setText("");
				// Also set directly here, although the text watcher reacts to the cleared text as
				// well.
				clearButton.setVisibility(View.INVISIBLE);
				break;
		}
	}
	
	@Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume()+");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause()+");
    }
	
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()+");
        if (handler != null) {
        	handler.removeCallbacksAndMessages(null);
        	handler = null;
        }
        
        if (cancelButton != null) {
        	cancelButton.setOnClickListener(null);
        	cancelButton = null;
        }
        if (clearButton != null) {
        	clearButton.setOnClickListener(null);
        	clearButton = null;
        }
        
        if (searchEdit != null ) {
        	searchEdit.setOnEditorActionListener(null);
        	searchEdit.removeTextChangedListener(textWatcher);
        	searchEdit = null;
        }
        
        editorActionListener = null;
        textWatcher = null;
        inputMethodManager = null;
		super.onDestroy();
	}

	@Override
	public String getFragmentTag() {
		return TAG;
	}

	@Override
	public boolean onBackPressed() {
		Log.i(TAG, "OnBackPressed()+");
		
		// Returning false leaves the back key unhandled here, so the host decides what to do.
		return false;
	}

	@Override
	public void onEnter() {
		
	}

	@Override
	public void onExit() {
		
	}
	
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence seq, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence seq, int start, int before, int count) {
			// A byte length above 0 is the same as the text being non-empty.
			if (seq.toString().getBytes().length > 0) {
				clearButton.setVisibility(View.VISIBLE);
			} else {
				clearButton.setVisibility(View.INVISIBLE);
			}
		}
	};
	
	private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean result = false;
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				// Execute search.
				String query = v.getText().toString();
				// An empty query returns false and nothing is sent. A non-empty one carries the
				// query, so it checks for a pending hide itself instead of using sendMessage.
				if (query.getBytes().length > 0) {
					// Checked inline because the message carries the query, which `sendMessage`
					// cannot attach. A second search while a hide is pending is dropped.
					if (!handler.hasMessages(MSG_HIDE_KEYBOARD)) {
						handler.obtainMessage(MSG_HIDE_KEYBOARD, query).sendToTarget();
					}
					// Log
					LogSender.sendLogAsync("SEARCH_CLI", "");
					result = true;
				}
			}
			return result;
		}
	};
}
