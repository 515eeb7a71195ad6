/*
 * Implements an on-screen password keyboard that is added over a window and draws 26 keys in rows
 * of 10, 9 and 7, labelled from a layout byte array fetched from getOpenSSLModel(). Each key press
 * puts a "*" in the bound EditText and appends the key's real label to mInputText. getInputIndex
 * later turns that text into header/value byte pairs resolved against the fetched layout, and the
 * encryption methods pass them back to the same model. show and hide shift a background view's
 * padding so the edit box stays above the keys. The constructor runs init, attaches the view, then
 * calls setEditText, and that order is required.
 */
package com.android.broad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.taldatec.mosecure.MoSecure;
import com.taldatec.mosecure.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobo.ndk.MOpensslNetworkException;

//随机布局的安全键盘
@SuppressLint("ViewConstructor")
public class DynamicKeyboard  extends LinearLayout
{
	@SuppressWarnings("unused")
	final boolean  bUseJNIKeyboardLayout = true;
	final  String  TAG ="DynamicKeyboard";
	/**
	 * Reference table of 68 codes in three segments: 10 from index 0, 26 from index 10 and 32 from
	 * index 36. Layout bytes from the model are indices into this table.
	 */
	private byte[] all = {
			0x30,0x31,0x32,0x33,0x34,0x35,0x36,0x37,0x38,0x39,
			0x61,0x62,0x63,0x64,0x65,0x66,0x67,0x68,0x69,0x6a,0x6b,0x6c,0x6d,0x6e,0x6f,0x70,0x71,0x72,0x73,0x74,0x75,0x76,0x77,0x78,0x79,0x7a,
			0x7e,0x21,0x40,0x23,0x24,0x25,0x5e,0x26,0x2a,0x28,0x29,0x5f,0x2b,0x2d,0x3d,0x3f,0x7b,0x7d,0x5b,0x5d,0x7c,0x5c,0x3a,0x3b,0x22,0x27,0x3c,0x3e,0x2c,0x2e,0x2f,0x60};	
	/**
	 * Start of each segment of all: 0, 0+10 = 10, 10+26 = 36.
	 */
	private byte[] all_index = {0,10,36,};
	@SuppressWarnings("unused")
	private String[] all_jni_str = null;
	/**
	 * Start of each segment inside mJnikeyboard, filled by getKeyboard and indexed by header byte
	 * minus one.
	 */
	private  byte[] all_jni_index= new byte[3];
	
	/**
	 * 10+26+32 = 68 entries; with the 3 header bytes this gives the 71-byte layout that
	 * getKeyboard requires.
	 */
	private byte[] lens = {10,26,32}; //一个接一个最终是68  
	/**
	 * Letter-mode labels for buttons 0..25. getKeyboard overwrites them when the layout is valid.
	 */
	private String[] letter = {"q","w","e","r","t","y","u","i","o","p",
			"a","s","d","f","g","h","j","k","l","z","x","c","v","b","n","m"};  //26
	private String[] number = {"1","2","3","4","5","6","7","8","9","0"}; //10数字键盘1-2-1
	/**
	 * The number pages show 16 of these at a time: toNumberPage1 shows entries 0..15 and
	 * toNumberPage2 shows 16..31.
	 */
	private String[] special_character = 
	{"`","-","=","~","!","@","#","$","%","^","&","*","(",")","_","+","[","]","{","}",":",";","'","\"","|","<",">","?",",",".","/","\\"};	//32
	
	
	
	/**
	 * Taken from the model with each layout and passed back to it in GetEncryptionContent.
	 */
	private int mKeyBoardSeed;
	private int lenTotal;                 //26
	/**
	 * 10+9+7 = 26 buttons, one per entry of letter.
	 */
	private int[] colCount = {10,9,7};    //每行字母个数
	private int[] layoutLineIds = {
			R.id.LinearLayout_line1,R.id.LinearLayout_line2,R.id.LinearLayout_line3_context}; //3个线性控件
	private ImageView mBtnCapsLock = null;	//大小写
	private ImageView mBtnDelete = null;	//删除
	private ImageView mBtnShift = null;		//数字键盘1-2-1
	private ImageView mBtnHide=null; 		//隐藏
	private EditText mEditText = null;      //编辑框
	/**
	 * Set on each key click and reused by the delete handler.
	 */
	private  Editable editable;
	private int start;
	private List<Button> board_button_list;  //存储按钮的泛型list集合
	private Button[] mButton;
	private final int MODE_LOWERCASE = 0;   //小写
	private final int MODE_UPPERCASE = 1;   //大写 
	private final int MODE_NUMBER_PAGE1 = 2; //数字1-2-1界面
	private final int MODE_NUMBER_PAGE2 = 3; //数字1-2-1界面
	/**
	 * Current page. It decides what the caps and shift images do next.
	 */
	private int SHOW_MODE = MODE_LOWERCASE;  //控制键盘布局的变录
	/**
	 * Holds the real characters while the edit box holds only "*" marks.
	 */
	private String mInputText = ""; //输入的内容比如要存放密码
	private FrameLayout mKeyboradLayout = null;
	private LinearLayout mKeyBoardContainer = null;
	/**点击之后以气泡形式显示出来的按钮*/
	private Button mBubble = null;
	private View mBackGround;	
	private int mBackgroundPaddingTop;
	private int mBackgroundPaddingBottom;
	private int mBackgroundPaddingLeft;
	private int mBackgroundPaddingRight;
	/**
	 * Set by show so that hide knows whether restoreBackground must undo a lift.
	 */
	private boolean needLiftBackground;
	
	/**
	 * Header bytes: the first three appear as the first three layout bytes and as segment tags in
	 * getInputIndex. HEADER_UPPERCASE_LETTER is only written to output, because all_jni_index has
	 * three slots.
	 */
	final byte HEADER_NUMBER            = 0x01;
	final byte HEADER_LOWERCASE_LETTER  = 0x02;
	final byte HEADER_SPECIAL_CHAR      = 0x03;
	final byte HEADER_UPPERCASE_LETTER = 0x04;
	
	/**
	 * Layout: 3 header bytes that order the segments, then 68 indices into all.
	 */
	private byte[] mJnikeyboard= null;

	/**
	 * Key presses are recorded only while this is positive. A value of zero or below makes letter
	 * keys insert nothing.
	 */
	private int mMaxInputCount = -1;	/*限制输入密码个数*/
	/**
	 * Set by the first touch on the edit box. Until then, gaining focus hides the keyboard instead
	 * of showing it.
	 */
	private boolean mIsTouched = false;
	
	/**
	 * Returns the internal array. Its indices equal the button ids used by showBubble and the
	 * click handler.
	 */
	public Button[] getmButton()
	{
		return mButton;
	}

	public void setmButton(Button[] mButton)
	{
		this.mButton = mButton;
	}

	/**动态初始化键盘, window 用于添加最上层的view, editText编辑框, 这个View不用setContentView*/
	public DynamicKeyboard(Context context,Window window,EditText editText,int maxInputCount) 
	{
		super(context);
		init(context);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// Must come before setEditText, because findBackGround casts getParent() to FrameLayout
		// and walks up to it.
		window.addContentView(this, param);//将view放入Attatch
		
		setEditText(editText);
		mMaxInputCount = maxInputCount;	/*限制输入内容个数*/
	}

	private void init(Context context) 
	{
		// Inflates into this view first, so the findViewById calls below can find the keyboard's
		// children.
		initLayoutInflater();
		mKeyboradLayout = (FrameLayout) findViewById(R.id.layout_keyborad);
		mKeyBoardContainer = (LinearLayout) findViewById(R.id.key_board_container);
		mKeyboradLayout.setVisibility(View.INVISIBLE);

		mBubble = (Button) findViewById(R.id.bubble);
		mBubble.setVisibility(View.INVISIBLE);
		creatbutton(context);
		mKeyboradLayout.setVisibility(View.VISIBLE);
		// Makes the whole view invisible but still laid out, so the keys appear only when show()
		// runs. needLiftBackground is still false, so no padding is touched.
		hide();
	}
	
	 /**
	  * Example with headers 2,1,3: letters are copied from index 3, index becomes 29, digits are
	  * copied from 29, then specials from 39. This leaves all_jni_index = {29,3,39} and index =
	  * 71. On a null or wrong-length layout, the label arrays keep their current contents.
	  */
	 private void getKeyboard() //获得密码键盘
	{
		 mJnikeyboard =  MoSecure.getOpenSSLModel().GenerateKeyboard(); 
		 mKeyBoardSeed = MoSecure.getOpenSSLModel().GetSeed();
		if(mJnikeyboard ==null)
		{
			Log.i("DynamicKeyboard.getKeyboard()","ERR fail get keyborad from jni." +"mJnikeyboard==null");					
		}else 
		{ 	
			int len = mJnikeyboard.length;	
			if(mJnikeyboard.length==71)
			{
					
					// Blanking first means a segment whose header byte is missing shows empty
					// keys.
					Arrays.fill(number, "");
					Arrays.fill(letter, "");
					Arrays.fill(special_character, "");
					
					all_jni_str = new String[len];
					for(int i = 3;i<len;i++)
					{
						// Each layout byte indexes all. Slots 0..2 stay null because they hold
						// headers.
						all_jni_str[i] =String.format("%c",all[mJnikeyboard[i]]);
					}
					byte index = 3;
	
					//前3个字节决定数字、字母、特殊字符三段的先后顺序
					for(int i=0;i<3;i++)
					{
						switch(mJnikeyboard[i])
						{
							case HEADER_NUMBER:
								all_jni_index[0] = index;
								System.arraycopy(all_jni_str,index,number,0,lens[0]);
								index+=lens[0];
								break;
							case HEADER_LOWERCASE_LETTER:
							        all_jni_index[1] = index;
								System.arraycopy(all_jni_str,index,letter,0,lens[1]);
								index+=lens[1];
								break;
							case HEADER_SPECIAL_CHAR:
								all_jni_index[2] = index;
								System.arraycopy(all_jni_str,index,special_character,0,lens[2]);
								index+=lens[2];
								break;
						}
					}												
			}else
			{
				Log.i("DynamicKeyboard.getKeyboard()","ERR fail get keyborad from jni." +"length:"+len);		
			}
		}
	}
	
	/**设置密码框*/
	
	public void setEditText(EditText edittext)
	{
		// Turns off system input, cursor movement and long press so that only this keyboard edits
		// the box.
		mEditText = edittext;
		//取消弹出系统软键盘
		mEditText.setInputType(InputType.TYPE_NULL);
		//取消密码输入框的移动方法
		mEditText.setMovementMethod(null);
		//取消密码输入框的长按方法
		mEditText.setLongClickable(false);
		//点击密码框, 显示安全键盘
		mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			public void onFocusChange(View v, boolean hasFocus) 
			{
				
				// Focus that arrives before any real touch hides the keyboard instead of showing
				// it.
				if(hasFocus&&(mIsTouched))
				{
					show();
					//隐藏系统键盘
					InputMethodManager im = (InputMethodManager)mEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					im.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
				}else
				{
					hide();				
				}
			}
		});
		/*注册该监听事件 记录txt 是否真的被点击过才可以弹出键盘*/
		mEditText.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the normal click and focus handling run as well.
				if(!mIsTouched) mIsTouched=true;
				return false;
			}
		   });

		//点击时显示安全键盘
		mEditText.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Needed when the box already has focus, since no focus change fires then.
				show();
			}

		});
		// 监听按键, 有可能物理键盘会弹出, 这里禁用所有按键
		mEditText.setOnKeyListener(new View.OnKeyListener() 
		{			
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Listed system keys are passed on. A first Back press hides a shown keyboard
					// and is consumed, or is passed on when the keyboard is not shown. Repeated
					// Back and every other key are consumed.
					boolean handled = false; 
					switch (keyCode) {
					case KeyEvent.KEYCODE_HOME:
					case KeyEvent.KEYCODE_CALL:
					case KeyEvent.KEYCODE_ENDCALL:
					case KeyEvent.KEYCODE_VOLUME_UP:
					case KeyEvent.KEYCODE_VOLUME_DOWN:
					case KeyEvent.KEYCODE_POWER:
					case KeyEvent.KEYCODE_CAMERA:
					case KeyEvent.KEYCODE_EXPLORER:
					case KeyEvent.KEYCODE_ENVELOPE:
					case KeyEvent.KEYCODE_HEADSETHOOK:
					case KeyEvent.KEYCODE_FOCUS:
					case KeyEvent.KEYCODE_MENU:
					case KeyEvent.KEYCODE_SEARCH:
						break;
					default:
						if (keyCode == KeyEvent.KEYCODE_BACK
								&& event.getRepeatCount() == 0) {
							if (isShown()) {
								hide();
								handled = true;
							}
						} else {
							handled = true;
						}
						break;
					}
					return handled;
				}
		});		
		// The background is the ancestor of the edit box that is a direct child of the window's
		// root. If that ancestor is a ScrollView, its first child is padded instead.
		mBackGround = findBackGround(mEditText);
		if(mBackGround instanceof ScrollView)
			mBackGround = ((ScrollView)mBackGround).getChildAt(0);
	}

	/**找到密码框的父布局*/
	private View findBackGround(EditText view) {
		// Returns null when the edit box's own parent is the root, because the loop never runs.
		FrameLayout root = (FrameLayout) getParent();
		ViewGroup parent = (ViewGroup) view.getParent();
		while (parent != root)
		{
			for (int i = 0; i < root.getChildCount(); i++)
			{
				//遍历全部布局找出密码框对应的背景
				View tView = root.getChildAt(i);
				if (tView == parent)
				{
					return parent;	
				}				 
			}
			parent = (ViewGroup) parent.getParent();
		}
		return null;
	}

	private void showBubble(View v)
	{
		// Button ids are their indices in mButton, so the id selects the label.
		mBubble.setText(mButton[v.getId()].getText()); 
		int[] btnLoc = new int[2]; 
		v.getLocationOnScreen(btnLoc);
		int w = v.getWidth();
		int bw = mBubble.getWidth(); 
		// Centres the bubble over the key. Example: key x=100, width 60, bubble width 80 gives x =
		// 100 - 10 = 90, then clamps to the keyboard's right edge and to 0.
		btnLoc[0] -= (bw - w) / 2;
		if (btnLoc[0]+bw > mKeyboradLayout.getRight())
			btnLoc[0] = mKeyboradLayout.getRight() - bw;
		btnLoc[0] = btnLoc[0] < 0 ? 0 : btnLoc[0];

		LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) mBubble.getLayoutParams();

		int[] loc = new int[2]; 
		getLocationOnScreen(loc);
		// Converts the key's screen y into this view's coordinates, less the bubble height, so the
		// bubble sits just above the key, clamped at 0.
		btnLoc[1] = btnLoc[1] - loc[1] - mBubble.getHeight();
		btnLoc[1] = btnLoc[1] < 0 ? 0 : btnLoc[1];
		lp.setMargins(btnLoc[0], btnLoc[1], 0, 0);
		mBubble.setLayoutParams(lp);
		mBubble.postInvalidate();
		mBubble.setVisibility(View.VISIBLE);
		mKeyboradLayout.invalidate();
	}

	private void hideBubble()
	{

		mBubble.setVisibility(View.INVISIBLE);
	}

	private OnClickListener mOnButtonClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
				if (mEditText == null)
				{
					throw new NullPointerException("medit can't be null!");
				}
				editable = mEditText.getText();
				start = mEditText.getSelectionStart();   //第一次起始位置为0
				// Example with max 6: after six presses, mInputText has length 6 and further
				// presses are ignored.
				if(mMaxInputCount > 0)
				{
					if(mInputText.length() < mMaxInputCount)
					{
						// The mark goes at the cursor, while the real label is appended to the end
						// of mInputText.
						editable.insert(start, "*");//第二次之后的位置就等于文本的长度

						mInputText = mInputText + mButton[v.getId()].getText();
					}
				}
		}
	};
	private OnTouchListener mOnButtonTouchListener = new OnTouchListener()
	{

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{

			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				showBubble(v);
			}
			else if (event.getAction() == MotionEvent.ACTION_UP)
			{
				hideBubble();
			}
			// Returning false lets the click listener still fire after the bubble handling.
			return false;
		}

	};

	/**创建按键并设置监听*/
	public void creatbutton(Context context)
	{
		// Runs on every call, so reset() gets a fresh layout and seed even though the buttons are
		// built only once.
		getKeyboard();
		if(board_button_list == null)
		{
			board_button_list = new ArrayList<Button>();
		//创建按钮
			int bNumBoard = 0;
		for(int i =0 ;i<3;i++)   
		{
			LinearLayout aLayout	= (LinearLayout) findViewById(layoutLineIds[i]);
			for(int j =0;j<colCount[i];j++,bNumBoard++)
			{
				final  Button mButtonNum = new Button(context);
				mButtonNum.setPadding(0, 0, 0, 0);
				{
					// Ids run 0..9 in row one, 10..18 in row two and 19..25 in row three.
					mButtonNum.setId(bNumBoard);//给按钮设置一个新的id
					mButtonNum.setBackgroundResource(R.drawable.black_button_2x);//设置背景
					mButtonNum.setTextColor(Color.WHITE); //设置文字颜色
					mButtonNum.setTextSize(18);
					mButtonNum.setGravity(Gravity.CENTER); //数字加载中心
				}
				LinearLayout.LayoutParams linearlayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);			
				// Equal weights give the keys equal widths, with a 1-pixel gap before every key
				// but the first.
				linearlayoutParams.weight = 1.0f; //bu ju
				if(j != 0)
					linearlayoutParams.leftMargin = 1;	
				mButtonNum.setLayoutParams(linearlayoutParams);
				board_button_list.add(mButtonNum);					
				aLayout.addView(mButtonNum);					
			}			
		}
		mButton = board_button_list.toArray(new Button[board_button_list.size()]);
		
		lenTotal = mButton.length;
		Log.i("DynamicKeyboard.creatbutton()","len"+lenTotal);
		for (int i = 0; i < lenTotal; i++)
		{
			mButton[i].setOnClickListener(mOnButtonClickListener);
			mButton[i].setOnTouchListener(mOnButtonTouchListener);
		}
		// Must run before toLowerCase below, which sets images on the caps and shift views found
		// here.
		clickSetting();
		}
		// Relabels the keys in lowercase on each call, including after reset.
		toLowerCase();
	}
	public void clear()
	{
		
		{
			// Empties both the visible marks and the real text. Used by long-press delete and by
			// reset.
			int eLen = mEditText.getText().toString().length();
			if ((mEditText.getText().toString() != null) && (eLen >= 1))
			{
				mEditText.getText().clear();
			}	
			int iLen = mInputText.length();
			if ((mInputText != null) && (iLen >= 1))
				{
				mInputText = "";
				}

		}
	}


	private void toUpperCase()
	{
		SHOW_MODE = MODE_UPPERCASE;
		for (int i = 0; i < lenTotal; i++)
		{
			// The uppercase label is what the click handler appends, so uppercase characters reach
			// getInputIndex.
			mButton[i].setText(letter[i].toUpperCase());      // to upper case
		}
		mBtnCapsLock.setImageResource(R.drawable.icon_capitalon_2x);		
		mBtnShift.setImageResource(R.drawable.icon_num_2x);
	}

	private void toLowerCase() // 显示为输出为小写
	{
		SHOW_MODE = MODE_LOWERCASE;
		for (int i = 0; i < lenTotal; i++)
		{	
			mButton[i].setText(letter[i].toLowerCase());    // to lower case
		}
		mBtnCapsLock.setImageResource(R.drawable.icon_capitaloff_2x);
		mBtnShift.setImageResource(R.drawable.icon_num_2x);
	}

	public void toNumberPage1()
	{
		SHOW_MODE = MODE_NUMBER_PAGE1;
		mBtnCapsLock.setImageResource(R.drawable.icon_2_1_2x);
		mBtnShift.setImageResource(R.drawable.icon_letter_2x);
		int i =0 ;
		// Buttons 0..9 show digits, then buttons 10..25 show special_character[0..15].
		for (; i < colCount[0]; i++)
		{
			mButton[i].setText(number[i].toLowerCase()); // 0-9
		
		}
		for(int j=0;i<lenTotal;i++,j++)
		{
			mButton[i].setText(special_character[j].toLowerCase());// while special_character
		}
	}

	public void toNumberPage2()
	{
		SHOW_MODE = MODE_NUMBER_PAGE2;
		mBtnCapsLock.setImageResource(R.drawable.icon_2_2_2x);
		mBtnShift.setImageResource(R.drawable.icon_letter_2x);
		int i =0 ;
		for (; i < colCount[0]; i++)
		{
			mButton[i].setText(number[i].toLowerCase()); // 0-9
		
		}
		// 32/2 = 16, so buttons 10..25 show entries 16..31, ending exactly at the array's end.
		int j=special_character.length/2;
		Log.i("DynamicKeyboard","lenTotal:"+lenTotal+" specialcharIndex:"+j);
		for(;i<lenTotal;i++,j++)
		{	
			mButton[i].setText(special_character[j].toLowerCase());// while special_character
		}
	}

	private void clickSetting() {
			   mBtnCapsLock = (ImageView)findViewById(R.id.imgCapsLock);
			   mBtnDelete = (ImageView)findViewById(R.id.imgDelete);
			   mBtnShift = (ImageView)findViewById(R.id.imgShift);
			   mBtnHide = (ImageView)findViewById(R.id.imgHide);

			   mBtnCapsLock.setOnClickListener(mFunctionButtonClick);
			   mBtnShift.setOnClickListener(mFunctionButtonClick);
			   mBtnDelete.setOnClickListener(mFunctionButtonClick);
			   mBtnHide.setOnClickListener(mFunctionButtonClick);
			   // A long press on delete clears everything through clear().
			   mBtnDelete.setOnLongClickListener(mFunctionButtonLongClick);

	}

	private OnClickListener mFunctionButtonClick = new OnClickListener()
	{ 
		@Override
		public void onClick(View v) 
		{
			// Caps toggles case on letter pages and swaps the two number pages. Shift moves from
			// letters to number page 1, or from either number page back to lowercase.
			if(v.getId() == R.id.imgCapsLock)
			{
					switch (SHOW_MODE) 
					{
					case MODE_UPPERCASE:
							toLowerCase();
						break;

					case MODE_LOWERCASE:
							//显示为大写
							toUpperCase();
							break;

					case MODE_NUMBER_PAGE1:
							toNumberPage2();
							
						break;
						
					case MODE_NUMBER_PAGE2:
							toNumberPage1();
						break;
					}
			}else if(v.getId() == R.id.imgShift)
			{
				switch(SHOW_MODE)
				{
					case MODE_UPPERCASE:
					case MODE_LOWERCASE:
						toNumberPage1();	
						break;
					case MODE_NUMBER_PAGE1:
					case MODE_NUMBER_PAGE2:
						toLowerCase();
						break;
				}
			}else if(v.getId() == R.id.imgDelete)
			{
				if(mEditText == null)
				{
					throw new NullPointerException("medit can't be null!");
				}
				
				// Drops the last mark and, separately, the last real character, using the Editable
				// stored by the last key click.
				int eLen = mEditText.getText().toString().length();//获得editText的长度
				if((mEditText.getText().toString() !=null)&&(eLen >= 1))
				{
					editable.delete(eLen-1, eLen);
					
				}
				int iLen = mInputText.length();
				
				if((mInputText !=null)&&(iLen >= 1))
				{
					mInputText = mInputText.substring(0, iLen-1 );
				}
			} 
			else if(v.getId() == R.id.imgHide)
			{
					hide();
			}	
			return;
		}
	};
	private OnLongClickListener mFunctionButtonLongClick = new OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			boolean handled = false;
			if(v.getId() == R.id.imgDelete) 
			{
				clear();
				// Returning true consumes the press, so the click handler does not also delete one
				// character.
				handled = true;
			}
			return handled;
		}
	};
	
	
	@SuppressWarnings("unused")
	private void setRandomText(String[] str) 
	{
		if(str==null)
		{
			Log.i("","ERR setRandomText str==null!");
		}
		int len = str.length;
		int templen = len;
		String temp;
		for(int i=0;i<len;i++)
		{
			// Swaps position i with index rint(random * (len-1-i)). For example, when len = 4 and
			// i = 0, the range is 0..3.
			int ram = (int)Math.rint(Math.random()*(--templen));
			temp   = str[ram];
			str[ram] = str[i];
			str[i] = temp;
		}
	}


	private void initLayoutInflater() 
	{
		LayoutInflater lInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as root attaches the inflated layout directly to this view.
		lInflater.inflate(R.layout.dynamickeybraod,this); //直接就可以显示genuine xml
	}

	
	public byte[] GetEncryptionContent2()
	{
		// Sends the index pairs without the seed and without calling InitEncryption first.
		MoSecure.getOpenSSLModel().InputContent(getInputIndex());
		return MoSecure.getOpenSSLModel().GetEncryptionContent2();
	}
	
	public byte[] GetEncryptionContent()
	{
		int result = MoSecure.getOpenSSLModel().InitEncryption();
		
		// A result of zero or below returns a one-byte array, which tryToGetEncryptionContent
		// treats as a failure.
		if(0 >=result)
		{
			return new byte[1];
		}		
		else
		{
			MoSecure.getOpenSSLModel().SetInputContent(mKeyBoardSeed,getInputIndex());
			
			return MoSecure.getOpenSSLModel().GetEncryptionContent2(); 
		}
	}
	private byte[]  getInputIndex()
	{
		final byte[] content = mInputText.getBytes();
		final byte[] header_content;
		if(content!=null)
		{
			int len = content.length;
			// Two bytes per character: a header, then the resolved value.
			header_content= new byte[len*2];
			byte index = 0x00;
			byte value = 0x00;
			byte start;
			byte end;
			for(int i= 0; i<len;i++)
			{
				if (content[i] >= 0x30 && content[i] <= 0x39)
				{// value is num 0-9
					index = HEADER_NUMBER;
					// Example: content byte 0x35 gives value 5. If the digit segment starts at 29
					// and mJnikeyboard[33] == 5, the value becomes 33-3 = 30.
					value = (byte) (content[i] - 0x30);
					value = getOffsetByJNIKeyboard(value,index);
				} else if (content[i] >= 0x61 && content[i] <= 0x7a)
				{// value is lowercase
					index = HEADER_LOWERCASE_LETTER;
					value = all_index[1];
					value += (byte) (content[i] - 0x61);
					value = getOffsetByJNIKeyboard(value, index);
				} else if(content[i] >=0x41&&content[i] <= 0x5a)
				{// value is uppercase
					index = HEADER_UPPERCASE_LETTER;
					value = all_index[1];
					value += (byte) (content[i] - 0x41);
					// Uppercase is looked up in the lowercase segment, but keeps header 4 in the
					// output.
					value = getOffsetByJNIKeyboard(value, HEADER_LOWERCASE_LETTER);
				}
				else
				{
					index = HEADER_SPECIAL_CHAR;// value is special char
					start = all_index[2];
					end   = (byte) all.length;
					// Searches segment three of all for the byte. The matching index is the value
					// looked up in the layout.
					for (byte s = start; s < end; s++)
					{
						if (content[i] == all[s])
						{
							value = s;
							value = getOffsetByJNIKeyboard(value, index);
						}
					}
				}
				header_content[i * 2] = index;
				header_content[i * 2 + 1] = value;
			}
		}else
		{
			header_content = new byte[0];
		}
		
		return header_content;
	}

	

	/**
	 * 将从UI来的值转换成被加密认可的值
	 * 
	 * @param value   是非随机键盘顺序中的值    （key）
	 * @param type    是哪个类型参数的值（数字，大小写，特殊字符） 	（hearder 区分）
	 * @return        将密码键盘里对应的秘密值  jniKeyboard
	 */
	public byte getOffsetByJNIKeyboard(byte value,byte type)
	{		   
		if(mJnikeyboard!=null)
		{
			// Searches only the segment for this type and returns the match position minus the 3
			// header bytes. It returns value unchanged if nothing matches, and 0 when there is no
			// layout.
			byte start = all_jni_index[type-1];
			byte end   = (byte) (all_jni_index[type-1]+lens[type-1]);
			for(byte j =start;j<end;j++ )
			{
				if(mJnikeyboard[j] == value)
				{
					return (byte) (j-3);
				}
			}
		}else
		{
			Log.i(TAG,"mJniKeyboard==null");
			return 0x00;
		}
		return value;
	}
	
	
	
	public 	 void hide() 
	{
		// Acts only when visible, so padding is restored once per show.
		if (getVisibility() == View.VISIBLE)
		{
			setVisibility(View.INVISIBLE);
			if(needLiftBackground)
			{
				restoreBackground();
			}
		}
	}

	public void show()
	{
		if(getVisibility() != View.VISIBLE)
		{
			setVisibility(View.VISIBLE);
			// The lift is the edit box bottom minus the key container top, in window coordinates.
			// Example: 900 - 700 = 200 moves 200 pixels of padding from top to bottom. A result of
			// zero or below means the box is not covered.
			int backgroundLiftHeight = getBackgroundLiftHeight();
			needLiftBackground = backgroundLiftHeight > 0 ? true:false;
			if(needLiftBackground)
			{
				liftBackground(backgroundLiftHeight);
			}
		}
	}
	
	private void liftBackground(int pixel)
	{
		// Saves the original paddings so restoreBackground can put them back.
		mBackgroundPaddingTop = mBackGround.getPaddingTop();
		mBackgroundPaddingBottom = mBackGround.getPaddingBottom();
		mBackgroundPaddingLeft = mBackGround.getPaddingLeft();
		mBackgroundPaddingRight = mBackGround.getPaddingRight();
		mBackGround.setPadding(mBackgroundPaddingLeft, 
				mBackgroundPaddingTop-pixel, 
				mBackgroundPaddingRight,
				mBackgroundPaddingBottom+pixel);
	}
	
	private void restoreBackground()
	{
		mBackGround.setPadding(mBackgroundPaddingLeft,
				mBackgroundPaddingTop,
				mBackgroundPaddingRight,
				mBackgroundPaddingBottom);
	}
	
	private int getBackgroundLiftHeight()
	{
		int[] location = new int[2];
		mEditText.getLocationInWindow(location);
		int editTextBottom = location[1]+mEditText.getHeight();
		mKeyBoardContainer.getLocationInWindow(location);
		int keyBoardContainerTop = location[1];
		return editTextBottom-keyBoardContainerTop;
	}

	public String getInput()
	{
		return  mInputText;
	}
	
	public void reset()
	{
		// The order restores the padding, wipes the input, then fetches a new layout and relabels
		// the keys.
		hide();
		clear();
		creatbutton(getContext());
	}
	
	public String tryToGetEncryptionContent() throws MOpensslNetworkException
	{
		// Makes up to three attempts. A null or one-byte result retries, and three failures throw.
		for(int i=0; i<3; ++i)
		{
			byte[] encData = GetEncryptionContent();
			if (encData != null && encData.length > 1) {
				return new String(encData);
			}
		}
		
		throw new MOpensslNetworkException("unable to get encrypt data");
	}
}
