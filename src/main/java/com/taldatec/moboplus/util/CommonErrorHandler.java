/*
 * Turns failures into long Toast messages, which must be created on a thread with a Looper,
 * typically the main thread. showErrorMessage first tries the common cases: an IOException gets
 * the network error string, and a MoboPlusException gets the text for its error code or else its
 * own message. Only when neither yields non-empty text does it show the caller's default.
 * getErrorMessage(int) maps known numeric codes to user messages and returns null for unknown
 * codes, so the overloads can chain fallbacks.
 */
package com.taldatec.moboplus.util;

import android.content.Context;
import android.widget.Toast;

import com.taldatec.moboplus.MoboPlusException;
import com.taldatec.moboplus.R;

import java.io.IOException;

public class CommonErrorHandler {
	
	/**
	 * Shows exactly one toast; a null e matches neither instanceof check and falls through to
	 * defaultMessage.
	 */
	public static void showErrorMessage(Context context, Throwable e ,String defaultMessage) {
		if (!showCommonMessage(context, e)) {
			showToast(context, defaultMessage);
		}
	}
	
	
	/**
	 * Returns true only after showing a toast, telling the caller whether to show the default; a
	 * MoboPlusException with an unknown code and an empty message returns false.
	 */
	private static boolean showCommonMessage(Context context, Throwable e) {
		
		// Every IOException subclass, such as a socket timeout, maps to the network error string
		// regardless of its message.
		if (e instanceof IOException) {
			showToast(context, R.string.net_work_error);
			return true;
		}
		
		if (e instanceof MoboPlusException) {
			// Null or empty here means neither the error code nor the exception supplied any text.
			String message = getErrorMessage((MoboPlusException) e);
			if (message != null && message.length() > 0) {
				showToast(context, message);
				return true;
			}
		}
		return false;
	}
	
	public static void showToast(Context context, String errorMessage) {
		Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
	}
	
	public static void showToast(Context context, int errorMessageId) {
		Toast.makeText(context, errorMessageId, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Switch lookup on the code; because duplicate case labels do not compile,
	 * Constants.RESPONSE_CODE.parse_response_error must differ from every literal code below.
	 */
	public static String getErrorMessage(int errorCode) {
		String message;
		switch (errorCode) {
		case Constants.RESPONSE_CODE.parse_response_error:
			message = "解析回复数据失败";
			break;
		case 1000:
			message = "无请求参数";
			break;
		case 1001:
			message = "支付后台系统无响应";
			break;
		case 1002:
			message = "缺少必要的请求参数";
			break;
		case 1003:
			message = "接口执行失败";
			break;
		case 1004:
			message = "请求数据签名失败";
			break;
		case 1005:
			message = "安全键盘加密时间戳过期";
			break;
		case 1006:
			message = "解析加密数据失败";
			break;
		case 1007:
			message = "不正确的密码明文组织格式";
			break;
		case 1101:
			message = "用户未登录";
			break;
		case 1102:
			message = "登录超时，请重新登录";
			break;

		case 2004:
			message = "登录账号或密码不正确";
			break;
		case 2007:
			message = "帐户信息不存在";
			break;
		case 2010:
			message = "登录密码错误";
			break;
		case 2011:
			message = "个人用户不存在";
			break;
		case 3001:
			message = "交易失败";
			break;
		case 3002:
			message = "交易超时";
			break;
		case 3004:
			message = "交易不合法";
			break;
		case 3005:
			message = "交易数据合法性验证失败";
			break;
		case 3006:
			message = "该交易不允许重复处理";
			break;
		case 3007:
			message = "无此账户";
			break;
		case 3008:
			message = "您的账号状态异常";
			break;
		case 3009:
			message = "账户已注销";
			break;
		case 3010:
			message = "账户支付密码校验失败";
			break;
		case 3011:
			message = "您的账户余额不足";
			break;
		case 3012:
			message = "收款人账号不存在";
			break;
		case 3013:
			message = "收款人账户状态异常";
			break;
		case 3014:
			message = "无此商户";
			break;
		case 3015:
			message = "商户状态非法";
			break;
		case 3016:
			message = "商户类型不支持该业务";
			break;
		case 3017:
			message = "您的账户还未激活，请先激活";
			break;
		case 3019:
			message = "交易金额不合法";
			break;
		case 3020:
			message = "商户余额不足";
			break;
		case 3021:
			message = "您的登录密码不正确";
			break;
		case 3022:
			message = "查询订单信息不存在";
			break;
		case 3024:
			message = "交易订单信息不一致";
			break;
		case 3025:
			message = "订单内容不满足交易要求";
			break;
		case 3026:
			message = "您的短信验证码不正确";
			break;
		case 3027:
			message = "Mo宝账户支付超过单笔交易限额";
			break;
		case 3028:
			message = "Mo宝账户支付超过单日累计交易限额";
			break;
		case 3029:
			message = "您本次使用账户与原先的不一致，请用原账户支付或重新创建交易";
			break;
		case 3030:
			message = "该银行正在维护，暂停使用";
			break;

		case 3032:
			message = "系统未处于交易状态";
			break;
		case 3033:
			message = "结算失败";
			break;
		case 3035:
			message = "该订单不允许支付";
			break;
		case 3036:
			message = "账户余额不足";
			break;
		case 3037:
			message = "您的操作过于频繁，请稍候再试";
			break;
		case 3038:
			message = "系统未处于日终状态";
			break;
		case 3039:
			message = "冲正类型不符";
			break;
		case 3040:
			message = "非当日交易不能冲正";
			break;
		case 3041:
			message = "该银行正在维护，请选择使用其他银行支付";
			break;
		case 3043:
			message = "您的此笔订单已经成功支付，请不要重复提交，谢谢!";
			break;
		case 3044:
			message = "该银行暂不支持直连退款";
			break;
		case 3045:
			message = "不能给自己转账";
			break;
		case 3046:
			message = "收款人已被列入黑名单";
			break;

		case 3048:
			message = "登录密码累计错误次数已超限";
			break;
		case 3049:
			message = "登录密码错误，您还剩一次输入机会";
			break;
		case 3050:
			message = "支付密码累计错误次数已超限";
			break;
		case 3051:
			message = "支付密码错误，您还剩一次输入机会";
			break;
		case 3053:
			message = "快捷支付超过单日累计交易限额";
			break;
		case 3054:
			message = "快捷支付超过单笔交易限额";
			break;
		case 3056:
			message = "银行不支持扣款";
			break;
		case 3057:
			message = "您的银行账户余额不足";
			break;
		case 3058:
			message = "您的账户未与银行签约";
			break;
		case 3059:
			message = "银行交易不成功";
			break;
		case 3060:
			message = "银行无交易记录";
			break;
		case 3061:
			message = "此笔交易已用Mo宝账户创建，无法变更付款方式";
			break;
		case 3062:
			message = "该支付方式不支持此类订单";
			break;
		case 3063:
			message = "您不能对充值订单进行此交易";
			break;
		case 3099:
			message = "系统异常，无法提供服务";
			break;

		case 9999:
			message = "未知系统错误";
			break;
		// Null, not an empty string, marks an unknown code; e.g. 3018 lands here and callers fall
		// back to the exception message.
		default:
			message = null;
			break;
		}
		return message;
	}
	
	/**
	 * Prefers the table text over the exception's own message, e.g. code 3011 yields the balance
	 * message whatever getMessage() says; returns null when the code is unknown and getMessage()
	 * is null.
	 */
	public static String getErrorMessage(MoboPlusException e) {
		String message = CommonErrorHandler.getErrorMessage(e.getErrorCode());
		if (message == null || message.length() == 0) {
			message = e.getMessage();
		}
		return message;
	}
	/**
	 * Adds a last fallback, so the result is non-empty unless defaultMessage itself is null or
	 * empty.
	 */
	public static String getErrorMessage(MoboPlusException e, String defaultMessage) {
		String message = getErrorMessage(e);
		if (message == null || message.length() == 0) {
			message = defaultMessage;
		}
		return message;
	}

}
