/*
 * Turns text that contains smiley strings into spannable text with inline bitmaps scaled to the
 * bubble text size. Construction reads the default and alternative smiley strings from resources
 * into one array and pairs each string, by position, with a drawable id from
 * DEFAULT_SMILEY_RES_IDS. It then compiles a single alternation regex over all the strings.
 * addSmileySpans scans text with that regex, decodes and scales each picture once into a cache
 * keyed by resource id, and attaches a span to every match. One instance is held statically, and
 * getInstance returns null until init has run.
 */
package com.talvaren.client.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.util.SparseArray;

import com.talvaren.client.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmileyParser {

	/**
	 * Holds two code spaces. Base codes run from 0 to 23 and are also positions in sIconIds.
	 * Alternative codes run from 0 to 31, and callers shift them by 24 so they become 24 to 55 and
	 * never collide with a base code.
	 */
	public static class Smileys {
		/**
		 * Base icon ids, where each entry's position equals the base code of the same name below.
		 * Reordering one list without the other would show the wrong picture for a smiley.
		 */
		public static final int[] sIconIds = { R.drawable.emo_im_happy,
				R.drawable.emo_im_laughing, R.drawable.emo_im_very_happy,
				R.drawable.emo_im_sad, R.drawable.emo_im_crying,
				R.drawable.emo_im_cry, R.drawable.emo_im_undecided,
				R.drawable.emo_im_embarrassed, R.drawable.emo_im_foot_in_mouth,
				R.drawable.emo_im_money_mouth, R.drawable.emo_im_cool,
				R.drawable.emo_im_kissing, R.drawable.emo_im_yelling,
				R.drawable.emo_im_surprised,
				R.drawable.emo_im_tongue_sticking_out,
				R.drawable.emo_im_winking, R.drawable.emo_im_lips_are_sealed,
				R.drawable.emo_im_wtf, R.drawable.emo_im_confused,
				R.drawable.emo_im_heart, R.drawable.emo_im_angry,
				R.drawable.emo_im_smirk, R.drawable.emo_im_pokerface,
				R.drawable.emo_im_angel, };

		public static int HAPPY = 0;
		public static int LAUGHING = 1;
		public static int VERY_HAPPY = 2;
		public static int SAD = 3;
		public static int CRYING = 4;
		public static int CRY = 5;
		public static int UNDECIDED = 6;
		public static int EMBARRASED = 7;
		public static int FOOT_IN_MOUTH = 8;
		public static int MONEY_MOUTH = 9;
		public static int COOL = 10;
		public static int KISSING = 11;
		public static int YELLING = 12;
		public static int SURPRISED = 13;
		public static int TONGUE = 14;
		public static int WINKING = 15;
		public static int LIPS_SEALED = 16;
		public static int WTF = 17;
		public static int CONFUSED = 18;
		public static int HEART = 19;
		public static int ANGRY = 20;
		public static int SMIRK = 21;
		public static int POKER_FACE = 22;
		public static int ANGEL = 23;

		/**
		 * Alternative codes number the alternatives in the order their ids follow the 24 base
		 * entries in DEFAULT_SMILEY_RES_IDS. Several alternatives share one base picture; for
		 * example, the three YELLING alternatives all resolve to the YELLING icon.
		 */
		public static int HAPPY_ALT_0 = 0;
		public static int LAUGHING_ALT_0 = 1;
		public static int SAD_ALT_0 = 2;
		public static int UNDECIDED_ALT_0 = 3;
		public static int EMBARRASED_ALT_0 = 4;
		public static int FOOT_IN_MOUTH_ALT_0 = 5;
		public static int MONEY_MOUTH_ALT_0 = 6;
		public static int COOL_ALT_0 = 7;
		public static int KISSING_ALT_0 = 8;
		public static int YELLING_ALT_0 = 9;
		public static int YELLING_ALT_1 = 10;
		public static int YELLING_ALT_2 = 11;
		public static int SURPRISED_ALT_0 = 12;
		public static int SURPRISED_ALT_1 = 13;
		public static int SURPRISED_ALT_2 = 14;
		public static int TONGUE_ALT_0 = 15;
		public static int WINKING_ALT_0 = 16;
		public static int LIPS_SEALED_ALT_0 = 17;
		public static int CONFUSED_ALT_0 = 18;
		public static int CONFUSED_ALT_1 = 19;
		public static int ANGRY_ALT_0 = 20;
		public static int ANGRY_ALT_1 = 21;
		public static int ANGRY_ALT_2 = 22;
		public static int ANGRY_ALT_3 = 23;
		public static int POKER_FACE_ALT_0 = 24;
		public static int ANGEL_ALT_0 = 25;
		public static int TONGUE_ALT_1 = 26;
		public static int TONGUE_ALT_2 = 27;
		public static int LIPS_SEALED_ALT_1 = 28;
		public static int LIPS_SEALED_ALT_2 = 29;
		public static int ANGEL_ALT_1 = 30;
		public static int ANGEL_ALT_2 = 31;

		/**
		 * Resolves a code by testing each base value and its shifted alternative values in turn.
		 * For example, ANGRY_ALT_2 + 24 is 46, which matches the ANGRY branch and returns
		 * sIconIds[20]. Base codes with no alternative, such as HEART or WTF, match only their own
		 * value, and any code outside 0 to 55 yields 0.
		 */
		public static int getSmileyResource(int which) {
			if (which == HAPPY || which == HAPPY_ALT_0 + 24) {
				return sIconIds[HAPPY];
			} else if (which == SAD || which == SAD_ALT_0 + 24) {
				return sIconIds[SAD];
			} else if (which == LAUGHING || which == LAUGHING_ALT_0 + 24) {
				return sIconIds[LAUGHING];
			} else if (which == VERY_HAPPY) {
				return sIconIds[VERY_HAPPY];
			} else if (which == CRY) {
				return sIconIds[CRY];
			} else if (which == CRYING) {
				return sIconIds[CRYING];
			} else if (which == UNDECIDED || which == UNDECIDED_ALT_0 + 24) {
				return sIconIds[UNDECIDED];
			} else if (which == EMBARRASED || which == EMBARRASED_ALT_0 + 24) {
				return sIconIds[EMBARRASED];
			} else if (which == ANGEL || which == ANGEL_ALT_0 + 24
					|| which == ANGEL_ALT_1 + 24 || which == ANGEL_ALT_2 + 24) {
				return sIconIds[ANGEL];
			} else if (which == FOOT_IN_MOUTH
					|| which == FOOT_IN_MOUTH_ALT_0 + 24) {
				return sIconIds[FOOT_IN_MOUTH];
			} else if (which == MONEY_MOUTH
					|| which == MONEY_MOUTH_ALT_0 + 24) {
				return sIconIds[MONEY_MOUTH];
			} else if (which == COOL || which == COOL_ALT_0 + 24) {
				return sIconIds[COOL];
			} else if (which == KISSING || which == KISSING_ALT_0 + 24) {
				return sIconIds[KISSING];
			} else if (which == YELLING || which == YELLING_ALT_0 + 24
					|| which == YELLING_ALT_1 + 24 || which == YELLING_ALT_2 + 24) {
				return sIconIds[YELLING];
			} else if (which == SURPRISED || which == SURPRISED_ALT_0 + 24
					|| which == SURPRISED_ALT_1 + 24 || which == SURPRISED_ALT_2 + 24) {
				return sIconIds[SURPRISED];
			} else if (which == TONGUE || which == TONGUE_ALT_0 + 24
					|| which == TONGUE_ALT_1 + 24 || which == TONGUE_ALT_2 + 24) {
				return sIconIds[TONGUE];
			} else if (which == WINKING || which == WINKING_ALT_0 + 24) {
				return sIconIds[WINKING];
			} else if (which == LIPS_SEALED
					|| which == LIPS_SEALED_ALT_0 + 24
					|| which == LIPS_SEALED_ALT_1 + 24
					|| which == LIPS_SEALED_ALT_2 + 24) {
				return sIconIds[LIPS_SEALED];
			} else if (which == WTF) {
				return sIconIds[WTF];
			} else if (which == ANGRY || which == ANGRY_ALT_0 + 24
					|| which == ANGRY_ALT_1 + 24 || which == ANGRY_ALT_2 + 24
					|| which == ANGRY_ALT_3 + 24) {
				return sIconIds[ANGRY];
			} else if (which == HEART) {
				return sIconIds[HEART];
			} else if (which == POKER_FACE
					|| which == POKER_FACE_ALT_0 + 24) {
				return sIconIds[POKER_FACE];
			} else if (which == SMIRK) {
				return sIconIds[SMIRK];
			} else if (which == CONFUSED || which == CONFUSED_ALT_0 + 24
					|| which == CONFUSED_ALT_1 + 24) {
				return sIconIds[CONFUSED];
			} else {
				return 0;
			}
		}
	}

	/**
	 * Null until init runs; calling init again replaces the instance that later getInstance calls
	 * return.
	 */
	private static SmileyParser sInstance;

	public static SmileyParser getInstance() {
		return sInstance;
	}

	public static void init(Context context) {
		sInstance = new SmileyParser(context);
	}

	/**
	 * Kept so that each addSmileySpans call can reach getResources.
	 */
	private final Context mContext;
	/**
	 * Default strings followed by alternative strings, where position i pairs with
	 * DEFAULT_SMILEY_RES_IDS[i].
	 */
	private final String[] mSmileyTexts;
	private final Pattern mPattern;

	/**
	 * Target height in pixels for every smiley bitmap, read from the bubble text size dimension.
	 */
	private final int textSize;

	/**
	 * Both addSmileySpans and getImage unbox values from this map, and the value is non-null for
	 * any string taken from mSmileyTexts.
	 */
	private final HashMap<String, Integer> mSmileyToRes;

	/**
	 * Each picture is decoded and scaled once, then shared by every span that uses it. At most 24
	 * distinct ids can occur, which matches the initial capacity.
	 */
	private final SparseArray<BitmapDrawable> smileysCache;

	public static final int DEFAULT_SMILEY_TEXTS = R.array.default_smiley_texts;
	public static final int ALT_SMILEY_TEXTS = R.array.alternative_smiley_texts;

	/**
	 * Number of base smileys, which is also the shift added to alternative codes.
	 */
	public static final int sSMILEY_COUNT = 24;

	/**
	 * Resolved once when the class loads, giving 56 entries in all. Positions 0 to 23 are the base
	 * icons in sIconIds order, and positions 24 to 55 give each alternative's shared base icon.
	 * The concatenated default and alternative string arrays must list their strings in this same
	 * order and hold no more than 56 entries; otherwise buildSmileyToRes pairs strings with the
	 * wrong ids or indexes past the end.
	 */
	public static final int[] DEFAULT_SMILEY_RES_IDS = {
			Smileys.getSmileyResource(Smileys.HAPPY),
			Smileys.getSmileyResource(Smileys.LAUGHING),
			Smileys.getSmileyResource(Smileys.VERY_HAPPY),
			Smileys.getSmileyResource(Smileys.SAD),
			Smileys.getSmileyResource(Smileys.CRYING),
			Smileys.getSmileyResource(Smileys.CRY),
			Smileys.getSmileyResource(Smileys.UNDECIDED),
			Smileys.getSmileyResource(Smileys.EMBARRASED),
			Smileys.getSmileyResource(Smileys.FOOT_IN_MOUTH),
			Smileys.getSmileyResource(Smileys.MONEY_MOUTH),
			Smileys.getSmileyResource(Smileys.COOL),
			Smileys.getSmileyResource(Smileys.KISSING),
			Smileys.getSmileyResource(Smileys.YELLING),
			Smileys.getSmileyResource(Smileys.SURPRISED),
			Smileys.getSmileyResource(Smileys.TONGUE),
			Smileys.getSmileyResource(Smileys.WINKING),
			Smileys.getSmileyResource(Smileys.LIPS_SEALED),
			Smileys.getSmileyResource(Smileys.WTF),
			Smileys.getSmileyResource(Smileys.CONFUSED),
			Smileys.getSmileyResource(Smileys.HEART),
			Smileys.getSmileyResource(Smileys.ANGRY),
			Smileys.getSmileyResource(Smileys.SMIRK),
			Smileys.getSmileyResource(Smileys.POKER_FACE),
			Smileys.getSmileyResource(Smileys.ANGEL),
			Smileys.getSmileyResource(Smileys.HAPPY_ALT_0 + sSMILEY_COUNT),
			Smileys.getSmileyResource(Smileys.LAUGHING_ALT_0 + sSMILEY_COUNT),
			Smileys.getSmileyResource(Smileys.SAD_ALT_0 + sSMILEY_COUNT),
			Smileys.getSmileyResource(Smileys.UNDECIDED_ALT_0 + sSMILEY_COUNT),
			Smileys.getSmileyResource(Smileys.EMBARRASED_ALT_0 + sSMILEY_COUNT),
			Smileys.getSmileyResource(Smileys.FOOT_IN_MOUTH_ALT_0
					+ sSMILEY_COUNT),
			Smileys.getSmileyResource(Smileys.MONEY_MOUTH_ALT_0 + sSMILEY_COUNT),
			Smileys.getSmileyResource(Smileys.COOL_ALT_0 + sSMILEY_COUNT),
			Smileys.getSmileyResource(Smileys.KISSING_ALT_0 + sSMILEY_COUNT),
			Smileys.getSmileyResource(Smileys.YELLING_ALT_0 + sSMILEY_COUNT),
			Smileys.getSmileyResource(Smileys.YELLING_ALT_1 + sSMILEY_COUNT),
			Smileys.getSmileyResource(Smileys.YELLING_ALT_2 + sSMILEY_COUNT),
			Smileys.getSmileyResource(Smileys.SURPRISED_ALT_0 + sSMILEY_COUNT),
			Smileys.getSmileyResource(Smileys.SURPRISED_ALT_1 + sSMILEY_COUNT),
			Smileys.getSmileyResource(Smileys.SURPRISED_ALT_2 + sSMILEY_COUNT),
			Smileys.getSmileyResource(Smileys.TONGUE_ALT_0 + sSMILEY_COUNT),
			Smileys.getSmileyResource(Smileys.WINKING_ALT_0 + sSMILEY_COUNT),
			Smileys.getSmileyResource(Smileys.LIPS_SEALED_ALT_0
					+ sSMILEY_COUNT),
			Smileys.getSmileyResource(Smileys.CONFUSED_ALT_0 + sSMILEY_COUNT),
			Smileys.getSmileyResource(Smileys.CONFUSED_ALT_1 + sSMILEY_COUNT),
			Smileys.getSmileyResource(Smileys.ANGRY_ALT_0 + sSMILEY_COUNT),
			Smileys.getSmileyResource(Smileys.ANGRY_ALT_1 + sSMILEY_COUNT),
			Smileys.getSmileyResource(Smileys.ANGRY_ALT_2 + sSMILEY_COUNT),
			Smileys.getSmileyResource(Smileys.ANGRY_ALT_3 + sSMILEY_COUNT),
			Smileys.getSmileyResource(Smileys.POKER_FACE_ALT_0 + sSMILEY_COUNT),
			Smileys.getSmileyResource(Smileys.ANGEL_ALT_0 + sSMILEY_COUNT),
			Smileys.getSmileyResource(Smileys.TONGUE_ALT_1 + sSMILEY_COUNT),
			Smileys.getSmileyResource(Smileys.TONGUE_ALT_2 + sSMILEY_COUNT),
			Smileys.getSmileyResource(Smileys.LIPS_SEALED_ALT_1
					+ sSMILEY_COUNT),
			Smileys.getSmileyResource(Smileys.LIPS_SEALED_ALT_2
					+ sSMILEY_COUNT),
			Smileys.getSmileyResource(Smileys.ANGEL_ALT_1 + sSMILEY_COUNT),
			Smileys.getSmileyResource(Smileys.ANGEL_ALT_2 + sSMILEY_COUNT), };

	/**
	 * mSmileyTexts must be filled first, because buildSmileyToRes and buildPattern both read it.
	 */
	private SmileyParser(Context context) {
		mContext = context;

		List<String> textList = new ArrayList<String>();

		Resources res = mContext.getResources();
		textList.addAll(Arrays.asList(res
				.getStringArray(R.array.default_smiley_texts)));

		List<String> alts = Arrays.asList(res
				.getStringArray(R.array.alternative_smiley_texts));
		textList.addAll(alts);

		mSmileyTexts = textList.toArray(new String[textList.size()]);

		smileysCache = new SparseArray<BitmapDrawable>(sSMILEY_COUNT);

		mSmileyToRes = buildSmileyToRes();
		mPattern = buildPattern();
		textSize = res.getDimensionPixelSize(R.dimen.bubble_textSize);
	}

	/**
	 * Counts only the base smileys, so a caller looping from 0 to 23 over getText and getImage
	 * sees only the default strings.
	 */
	public int getSmileyCount() {
		return sSMILEY_COUNT;
	}

	/**
	 * Indexes the combined array: 0 to 23 return default strings, and 24 onward return
	 * alternatives.
	 */
	public String getText(int which) {
		return mSmileyTexts[which];
	}

	/**
	 * Looks the id up through the string map rather than by position, so a string repeated in the
	 * arrays returns the id stored for its later position.
	 */
	public int getImage(int which) {
		return mSmileyToRes.get(mSmileyTexts[which]);
	}

	private HashMap<String, Integer> buildSmileyToRes() {
		HashMap<String, Integer> smileyToRes = new HashMap<String, Integer>(
				mSmileyTexts.length);
		// HashMap.put overwrites, so a duplicated string keeps the id of its last occurrence.
		for (int i = 0; i < mSmileyTexts.length; i++) {
			smileyToRes.put(mSmileyTexts[i], DEFAULT_SMILEY_RES_IDS[i]);
		}

		return smileyToRes;
	}

	/**
	 * Java regex tries the alternatives from left to right at each position. When one smiley
	 * string is a prefix of another, whichever comes first in mSmileyTexts wins the match.
	 */
	private Pattern buildPattern() {
		/*
		 * Set the StringBuilder capacity with the assumption that the average
		 * smiley is 3 characters long.
		 */

		StringBuilder patternString = new StringBuilder(mSmileyTexts.length * 3);

		/*
		 * Build a regex that looks like (:-)|:-(|...), but escaping the smilies
		 * properly so they will be interpreted literally by the regex matcher.
		 */
		patternString.append('(');
		for (String s : mSmileyTexts) {
			patternString.append(Pattern.quote(s));
			patternString.append('|');
		}

		/* Replace the extra '|' with a ')' */
		patternString.replace(patternString.length() - 1,
				patternString.length(), ")");
		// The replace needs at least one smiley string. With none, it would overwrite the opening
		// '(' itself, leaving only ')', and Pattern.compile throws PatternSyntaxException on that.
		return Pattern.compile(patternString.toString());
	}

	/**
	 * Null or empty input returns an empty string. Otherwise the text is copied into a
	 * SpannableStringBuilder, and each match gets a span covering exactly its characters. The
	 * matcher runs over the original text while the spans go on the copy, which works because both
	 * have identical character indices.
	 */
	public CharSequence addSmileySpans(CharSequence text) {

		if (TextUtils.isEmpty(text)) {
			return "";
		}

		SpannableStringBuilder builder = new SpannableStringBuilder(text);

		Matcher matcher = mPattern.matcher(text);

		while (matcher.find()) {

			Resources res = mContext.getResources();
			int resId = mSmileyToRes.get(matcher.group());
			// The cache is keyed by resource id, not by string, so different strings that share a
			// picture reuse one drawable.
			BitmapDrawable smiley = smileysCache.get(resId);

			if (smiley == null) {
				Bitmap bitmap = BitmapFactory.decodeResource(res, resId);

				// Keeps the proportions at textSize height. With a textSize of 32, a 48 by 48
				// bitmap becomes 32 by 32, and a 60 by 40 bitmap becomes 48 by 32.
				int width = getAspectRatio(textSize, bitmap.getWidth(),
						bitmap.getHeight());

				Bitmap scaledsmiley = Bitmap.createScaledBitmap(bitmap,
						width, textSize, true);

				smiley = new BitmapDrawable(res, scaledsmiley);
				// A new drawable starts with zero-sized bounds, so they are set to its intrinsic
				// size before the drawable is cached and shared.
				smiley.setBounds(0, 0, smiley.getIntrinsicWidth(),
						smiley.getIntrinsicHeight());
				// createScaledBitmap can return the source bitmap itself when the size is
				// unchanged. Recycling it in that case would free pixels the drawable still draws.
				if (scaledsmiley != bitmap) {
					bitmap.recycle();
				}

				smileysCache.put(resId, smiley);
			}

			// Each match gets its own span object while the drawable is shared.
			// SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the span.
			DrawableSpan imageSpan = new DrawableSpan(smiley,
					DynamicDrawableSpan.ALIGN_BASELINE);
			builder.setSpan(imageSpan, matcher.start(), matcher.end(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return builder;
	}

	/**
	 * Returns the width, truncated toward zero, that keeps the current proportions at newHeight.
	 */
	private int getAspectRatio(double newHeight, double currentWidth,
			double currentHeight) {
		return (int) (newHeight * currentWidth / currentHeight);
	}

	/**
	 * Reads sIconIds directly, so only base codes 0 to 23 are valid here; an alternative code of
	 * 24 or more indexes past the array.
	 */
	public static int getDrawable(int which) {
		return com.talvaren.client.util.SmileyParser.Smileys.sIconIds[which];
	}
}
