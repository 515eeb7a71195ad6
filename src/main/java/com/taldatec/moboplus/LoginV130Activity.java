/*
 * Presents a login form that validates an account name and password, then runs one of two
 * background tasks depending on the intent's login type, which defaults to the account-pay flow
 * when absent, so the form is always built. Tasks get the user name and the DynamicKeyboard tied
 * to the password field. On success the callback writes the result, login flag and trimmed user
 * name into the application object, and onLoginSuccess stores the remember flag, updates the name
 * history if asked, returns RESULT_OK and finishes. Dismissing the progress dialog cancels any
 * task still held.
 */
package com.taldatec.moboplus;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.android.broad.DynamicKeyboard;
import com.taldatec.moboplus.task.MoAccPaySelectTask;
import com.taldatec.moboplus.task.MoboPlusResponse;
import com.taldatec.moboplus.task.QueryMoboCardsTask;
import com.taldatec.moboplus.types.MoAccPaySelectResult;
import com.taldatec.moboplus.types.QueryMoBankCardsResult;
import com.taldatec.moboplus.util.CommonErrorHandler;

import java.lang.reflect.Method;

public class LoginV130Activity extends AbsMoboPlusActivity {
	public static final String TAG = "LOGIN_MOBO+";
	
	public static final String TAG_SAVE			= "SAVE";
	public static final String TAG_LOGIN_TYPE	= "LOGIN_TYPE";
	public static final String TAG_ORDER_NO 	= "ORDER_NO";
	public static final String TAG_ORDER_DATE 	= "ORDER_DATE";
	
	public static final int LOGIN_TYPE_MOBOT_PAY	= 0;
	public static final int LOGIN_TYPE_MOACC_PAY	= 1;
	
	/**
	 * Chooses the flow in onBtnLoginClick: 0 runs the card query, 1 the account-pay selection,
	 * other values do nothing.
	 */
	private int mLoginType;

	private AutoCompleteTextView mTxvUsername;
	private EditText mEditPassowrd;

    private CheckBox mViewSave;
            
	// 密码键盘类
	private DynamicKeyboard mKeyBoard;

	/**
	 * Non-null only between creating a task and the start of its onPostExecute; onDismiss relies
	 * on this to know what to cancel.
	 */
	private QueryMoboCardsTask mQueryMoboBankCardTask;
	private MoAccPaySelectTask mSelectMoAccPayTask;
	
	private MoboPlusApplication.CachedUserName mCachedUserName;
	
	SharedPreferences mSp =null;
        
    private String[] mUserNameHistory = new String[0];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCachedUserName = MoboPlusApplication.getApplication().getCachedUserName();
		mCachedUserName.loadCachedPhoneNumber();
		mUserNameHistory = mCachedUserName.getValues();
		
		// Without the extra the account-pay flow is assumed, so unlike a -1 default the layout is
		// always inflated and all view fields are set.
		mLoginType = getIntent().getIntExtra(TAG_LOGIN_TYPE, LOGIN_TYPE_MOACC_PAY);

		setContentView(R.layout.login);
		mTxvUsername = (AutoCompleteTextView) findViewById(R.id.username);
		mTxvUsername.setAdapter(new ArrayAdapter<String>(this, R.layout.login_username_history_item, mUserNameHistory));
		mEditPassowrd = (EditText) findViewById(R.id.password);
		mViewSave = (CheckBox) findViewById(R.id.memorPw);
		mSp = this.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		updateView();
		mKeyBoard = new DynamicKeyboard(this, getWindow(), mEditPassowrd, 16);
	}
	
	/**
	 * A true saved flag prefills the first history name through the setText overload that takes a
	 * filter flag, passing false so no dropdown appears; platforms lacking it throw and fall back
	 * to plain setText. The cursor then goes to the end and the box is ticked, even when history
	 * is empty.
	 */
	private void updateView() {
			boolean mCheck = mSp.getBoolean(TAG_SAVE, false);
			if (mCheck) {
				if (mUserNameHistory.length > 0) { 
					try {
						Method m = mTxvUsername.getClass().getMethod("setText", CharSequence.class, boolean.class);
						m.invoke(mTxvUsername, mUserNameHistory[0], false);
					} catch (Exception e) {
						mTxvUsername.setText(mUserNameHistory[0]);
					}		        	
				}
				Editable spannable = mTxvUsername.getText();
				Selection.setSelection(spannable, spannable.length());
	
				mViewSave.setChecked(true);
			}
	}

	@Override
	public String getTitleText() {
		return getString(R.string.login_title);
	}

	/**
	 * Reports only the first failing rule; for instance a 33-character name hits the too-long
	 * message before its format or the password is examined.
	 */
	private boolean checkInput(String userName, String password) {
		boolean result = false;
		if (userName == null || userName.length() == 0) {
	
			showToastShort(R.string.login_input_account_name);
		} else if (userName.length() > 32) {
	
			showToastShort(R.string.login_account_name_too_long);
		} else if (!isAccountNumberValid(userName)) {
	
			showToastShort(R.string.login_account_name_format_error);
		} else if (password == null || password.length() == 0) {
			showToastShort(R.string.login_password_is_empty);
		} else if (password.length() < 6) {
			showToastShort(R.string.login_password_too_short);
		} else if (password.length() > 16) {
			showToastShort(R.string.login_password_too_long);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Order extras are read at login time and may be null; the dialog appears first so the user
	 * can cancel by dismissing it.
	 */
	private void selectMoboPay(String userName) {
		mSelectMoAccPayTask = new MoAccPaySelectTask() {
			@Override
			protected void onPostExecute(MoboPlusResponse<MoAccPaySelectResult,Throwable> result) {
				// Reset before dismissing the dialog, so any resulting onDismiss does not cancel a
				// task that already finished.
				LoginV130Activity.this.mSelectMoAccPayTask = null;
				LoginV130Activity.this.dismissProgressDialog();
				
				if (result.ok) {
					MoboPlusApplication.getApplication().setSelectMoAccPayResult(result.resultData);
					MoboPlusApplication.getApplication().setLoginFlag(result.resultData.loginFlag);
					MoboPlusApplication.getApplication().setUserName(mTxvUsername.getText().toString().trim());
					onLoginSuccess();
				} else {
					String errorMessage = LoginV130Activity.this.getString(R.string.login_failed);
					CommonErrorHandler.showErrorMessage(LoginV130Activity.this, result.errorData, errorMessage);
				}

				super.onPostExecute(result);
			}
		};
		String orderNo = getIntent().getStringExtra(LoginV130Activity.TAG_ORDER_NO);
		String orderDate = getIntent().getStringExtra(LoginV130Activity.TAG_ORDER_DATE);
		showProgressDialog();
		mSelectMoAccPayTask.myExecute(userName, mKeyBoard, orderNo, orderDate);
	}

	/**
	 * Dispatches on the runtime type of the result: card data succeeds, a Throwable is reported
	 * through CommonErrorHandler, any other value, null included, shows a login-failed toast.
	 */
	private void queryMoCards(String userName) {
		mQueryMoboBankCardTask = new QueryMoboCardsTask() {
			@Override
			protected void onPostExecute(Object result) {
				LoginV130Activity.this.mQueryMoboBankCardTask = null;
				LoginV130Activity.this.dismissProgressDialog();
				if (result instanceof QueryMoBankCardsResult) {
					QueryMoBankCardsResult queryResult = (QueryMoBankCardsResult)result;
					MoboPlusApplication.getApplication().setMoCards(queryResult.moCards);  
					MoboPlusApplication.getApplication().setLoginFlag(queryResult.loginFlag);
					MoboPlusApplication.getApplication().setUserName(mTxvUsername.getText().toString().trim());
					onLoginSuccess();
				}
				else if (result instanceof Throwable) {
					String errorMessage = LoginV130Activity.this.getString(R.string.login_failed);
					CommonErrorHandler.showErrorMessage(LoginV130Activity.this, (Throwable) result, errorMessage);
					LoginV130Activity.this.dismissProgressDialog();
				}
				else {
					LoginV130Activity.this.showToastLong(R.string.login_failed);
				}
				
				LoginV130Activity.this.mQueryMoboBankCardTask = null;
				super.onPostExecute(result);
			}
		};
		
		showProgressDialog();
		mQueryMoboBankCardTask.doExecute(userName, mKeyBoard);
	}

	private boolean isAccountNumberValid(String accuntNumber) {
		return accuntNumber.matches("^(\\w)+(\\.\\w+)*@(\\w)+((\\.\\w{2,3}){1,3})$") || 
			accuntNumber.matches("[0-9]{11}");
	}

	public void onBtnLoginClick(View view) {
		// Trimming happens before validation, so "  abc123 " is checked as the six-character
		// "abc123".
		String uname = mTxvUsername.getText().toString().trim();
		String pword = mEditPassowrd.getText().toString().trim();
		if (checkInput(uname, pword)) {
			switch (mLoginType) {
			case LOGIN_TYPE_MOBOT_PAY:
				queryMoCards(uname);
				break;
			case LOGIN_TYPE_MOACC_PAY:
				selectMoboPay(uname);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Interrupts and cancels a running task so closing the progress dialog aborts the login
	 * attempt.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		if (mQueryMoboBankCardTask != null) {
			mQueryMoboBankCardTask.cancel(true);
		}
		
		if (mSelectMoAccPayTask != null) {
			mSelectMoAccPayTask.cancel(true);
		}
		
		super.onDismiss(dialog);
	}

	/** 显示可选择的用户名 */
	public void onBtnShowUserNameClick(View view) {
		mTxvUsername.showDropDown();
	}
			
	/** 删除用户名历史按钮的点击处理，目前只弹出提示 */
	public void onBtnDeleteHistoryClick(View view) {
		Toast.makeText(this, "onBtnDeleteHistoryClick", Toast.LENGTH_SHORT).show();
	}

	/** 登录账号密码验证成功，保存并整理以前的用户名，完成本页面 */
	private void onLoginSuccess() {
		// Writes the checkbox state with a synchronous commit; only a ticked box adds the raw
		// field text to the cached names and persists them, and history is never removed here.
		boolean isChecked = mViewSave.isChecked();
		SharedPreferences.Editor editor = mSp.edit();
    	editor.putBoolean(TAG_SAVE, isChecked);
    	editor.commit();
    	
    	if (isChecked) {
    		mCachedUserName.add(mTxvUsername.getText().toString());
    		mCachedUserName.saveCachedPhoneNumber();
    	}

		setResult(RESULT_OK);
		finish();
	}

	@Override
	public boolean hasHelp() {
		return true;
	}
	
	@Override
	public String getHelpText() {
		return "如何拥有Mo宝账户?";
	}
	
	@Override
	public void onBtnHelpClick(View view) {
		HelpActivity.show(this, 1);
		super.onBtnHelpClick(view);
	}
}
