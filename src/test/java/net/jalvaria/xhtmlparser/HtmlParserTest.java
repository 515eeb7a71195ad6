package net.jalvaria.xhtmlparser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.text.style.UnderlineSpan;

import com.taldatec.moboplus.R;
import com.taldatec.moboplus.util.ResourceImageGetter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HtmlParserTest {

	private Spannable parse(String text) {
		return new HtmlParser(new ResourceImageGetter(RuntimeEnvironment.getApplication()))
				.parseText(text);
	}

	@Test
	public void underlineCoversItsContentOnly() {
		Spannable text = parse("共<u>12.00</u>元");
		assertEquals("共12.00元", text.toString());
		UnderlineSpan[] spans = text.getSpans(0, text.length(), UnderlineSpan.class);
		assertEquals(1, spans.length);
		assertEquals(1, text.getSpanStart(spans[0]));
		assertEquals(6, text.getSpanEnd(spans[0]));
	}

	@Test
	public void imageComesFromTheDrawableNamed() {
		Spannable text = parse("<img src=\"ic_balancelow\"/>提示");
		ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
		assertEquals(1, spans.length);
		assertEquals(0, text.getSpanStart(spans[0]));
		assertEquals("提示", text.toString().substring(1));
		Drawable drawable = spans[0].getDrawable();
		assertEquals(R.drawable.ic_balancelow, shadowOf(drawable).getCreatedFromResId());
		assertEquals(new Rect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
				drawable.getBounds());
	}

	@Test
	public void malformedMarkupGivesThePlainText() {
		Spannable text = parse("共<u>12.00元");
		assertEquals("共12.00元", text.toString());
		assertEquals(0, text.getSpans(0, text.length(), Object.class).length);
	}
}
