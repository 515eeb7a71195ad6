/*
 * Launches the MoboPlus payment app for direct or POS payments and checks, compares versions of
 * and installs that app from a bundled package. Payment calls build an explicit Intent aimed at
 * the payment package and action, then start it with startActivityForResult, so the result arrives
 * in the caller's onActivityResult under REQUEST_CODE_DIRECT_PAY or REQUEST_CODE_POS_PAY. Callers
 * normally run isServerInstalled or needUpdate first, and installServer when one of them says so.
 * A separate path receives PAY_RESULT broadcasts through a registered PayResultBroadcastReceiver,
 * which must later be unregistered with the same instance.
 */
package com.taldatec.moboplus;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;

import com.taldatec.moboplus.params.DirectPayRequestParams;
import com.taldatec.moboplus.params.PosPayParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class MoboPlusService implements MoboPlusConstants
{
    /**
     * Intent action that every payment launch and the installed-check query use, so the payment
     * app must declare an activity for it.
     */
    private static final String SERVER_ACTION_NAME = "com.taldatec.moboplus.pay";
    private static final String SERVER_PACKAGE_NAME = "com.taldatec.moboplus";

    /**
     * Both version names given to compareVersion must split into exactly this many dot-separated
     * numeric segments.
     */
    private static final int VERSIN_NAME_SEGMENT_COUNT = 4;

    /**
     * 直接调用直接支付服务
     * @param activity 调用者的Activity指针
     */
    @Deprecated
    public static void directPay(Activity activity,
                                 String apiName,
                                 String platformID,
                                 String merchNo,
                                 String tradeNo,
                                 String tradeDate,
                                 String amt,
                                 String merchUrl,
                                 String merchParam,
                                 String tradeSummary,
                                 String sigMessage)
    {
        // Every field travels as its own string extra, unlike the newer overload, which sends one
        // DIRECT_PAY_PARAMS object.
        Intent intent = getDirectPayIntent(activity,
                                           apiName,
                                           platformID,
                                           merchNo,
                                           tradeNo,
                                           tradeDate,
                                           amt,
                                           merchUrl,
                                           merchParam,
                                           tradeSummary,
                                           sigMessage);
        activity.startActivityForResult(intent, REQUEST_CODE_DIRECT_PAY);
    }

    /**
     * Rejects a null params or a non-numeric amount with a plain Exception before anything starts;
     * no payment activity is launched on failure.
     */
    public static void posPay(Activity activity, PosPayParams params) throws Exception {
        if (params == null) {
            throw new Exception("支付参数不能为空");
        }
        try {
            // The parsed value is thrown away, so this only checks the amount; for example "12.50"
            // passes and "abc" fails, and a null amount also lands in the catch because parseFloat
            // throws on null.
            Float amount = Float.parseFloat(params.amount);
        } catch (Exception ex) {
            throw new Exception("非法支付金额");
        }

        Intent intent = new Intent();
        intent.setPackage(SERVER_PACKAGE_NAME);
        intent.setAction(SERVER_ACTION_NAME);
        // The POS path builds its Intent inline with the same package and action as
        // getMoboPlusIntent, differing only in PAY_TYPE and the params extra.
        intent.putExtra("PAY_TYPE", "POS_PAY");
        intent.putExtra("POS_PAY_PARAMS", params);
        activity.startActivityForResult(intent, REQUEST_CODE_POS_PAY);
    }

    /**
     * 直接调用直接支付服务
     * @param activity 调用者的Activity指针
     * @param params 支付参数
     */
    public static void directPay(Activity activity, DirectPayRequestParams params) {
        // Unlike posPay, this overload makes no check on params, so a null or invalid object
        // reaches the payment app unchanged.
        Intent intent = getDirectPayIntent(activity, params);
        activity.startActivityForResult(intent, REQUEST_CODE_DIRECT_PAY);
    }

    private static Intent getDirectPayIntent(Context context,
            String apiName,
            String platformID,
            String merchNo,
            String tradeNo,
            String tradeDate,
            String amt,
            String merchUrl,
            String merchParam,
            String tradeSummary,
            String sigMessage)
    {
        // setPackage makes the Intent explicit, so only the payment package can answer it, never
        // another app that declares the same action.
        Intent intent = getMoboPlusIntent(context);
        intent.putExtra("PAY_TYPE", "DIRECT_PAY");
        intent.putExtra("API_NAME", apiName);
        intent.putExtra("PLATFORM_ID", platformID);
        intent.putExtra("MERCHANT_NUMBER", merchNo);
        intent.putExtra("TRADE_NUMBER", tradeNo);
        intent.putExtra("TRADE_DATE", tradeDate);
        intent.putExtra("AMOUNT", amt);
        intent.putExtra("MERCHANT_URL", merchUrl);
        intent.putExtra("MERCHANT_PARAM", merchParam);
        intent.putExtra("TRADE_SUMMARY", tradeSummary);
        intent.putExtra("SIG_MESSAGE", sigMessage);

        return intent;
    }

    private static Intent getDirectPayIntent(Context context, DirectPayRequestParams params) {
        Intent intent = getMoboPlusIntent(context);
        intent.putExtra("PAY_TYPE", "DIRECT_PAY");
        intent.putExtra("DIRECT_PAY_PARAMS", params);

        return intent;
    }

    private static Intent getMoboPlusIntent(final Context context) {
        final Intent intent = new Intent();
        intent.setPackage(SERVER_PACKAGE_NAME);
        intent.setAction(SERVER_ACTION_NAME);
        return intent;
    }

    /**
     * 检查摩宝支付服务是否已安装
     * @param context Context对象
     * @return 已安装-true, 未安装-false
     */
    public static boolean isServerInstalled(final Context context) {
        // Looks for activities that answer the pay action in the default category and returns true
        // only if one belongs to the payment package; an app with the package name but no such
        // activity counts as not installed.
        final PackageManager manager = context.getPackageManager();

        final Intent mainIntent = new Intent(SERVER_ACTION_NAME, null);
        mainIntent.addCategory(Intent.CATEGORY_DEFAULT);

        final List<ResolveInfo> apps = manager.queryIntentActivities(mainIntent, 0);
        for (ResolveInfo app : apps) {
            if (app.activityInfo.packageName.equals(SERVER_PACKAGE_NAME)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 比较安装的摩宝支付服务是否可用。无摩宝支付服务及摩宝支付服务版本低于当前版本均返回true，
     * 其他情况返回false
     * @param context
     * @param versionName 当前版本名字
     * @return true - 需要安装或下载支付服务, false - 不需要下载或安装支付服务
     */
    public static boolean needUpdate(final Context context, final String versionName) {
        final PackageManager packageManager = context.getPackageManager();

        try {
            // NameNotFoundException here means the package is absent, which the catch below turns
            // into true.
            PackageInfo info = packageManager.getPackageInfo(SERVER_PACKAGE_NAME, 0);
            String installedVersionName = info.versionName;
            // A malformed version name on either side throws IllegalArgumentException or
            // NumberFormatException from compareVersion, and that escapes this method because only
            // NameNotFoundException is caught.
            int result = compareVersion(installedVersionName, versionName);

            // 安装版本较低需要更新
            if (result < 0) {
                return true;
            }
            else {
                return false;
            }

        }
        catch (final PackageManager.NameNotFoundException e) {
            // 未安装应用程序需要安装
            return true;
        }
    }

    /*
     * 比较两个版本(版本格式为： aaa.bbb.ccc.ddd)
     * A LessThan B - -1, A EqualsTo B - 0, A MoreThan B - 1
     */
    private static int compareVersion(final String src, final String dst) {
        String[] srcSegments = src.split("\\.");
        final String[] dstSegments = dst.split("\\.");
        if (srcSegments.length != VERSIN_NAME_SEGMENT_COUNT
                || dstSegments.length != VERSIN_NAME_SEGMENT_COUNT)
        {
            // Builds the hint used in the error message: four passes give "X.X.X.X." and the
            // substring drops the trailing dot.
            String versiontNameSample = "";
            for (int indx = 0; indx < VERSIN_NAME_SEGMENT_COUNT; indx++) {
                versiontNameSample = versiontNameSample + "X.";
            }
            versiontNameSample = versiontNameSample.substring(0, versiontNameSample.length() - 1);
            throw new IllegalArgumentException("Version name must as format: " + versiontNameSample);
        }
        int result = 0;
        for (int indx = 0; indx < VERSIN_NAME_SEGMENT_COUNT; indx++) {
            // parseInt throws NumberFormatException on a non-numeric segment such as "1.2.b.4".
            int compareResult = Integer.compare(Integer.parseInt(srcSegments[indx]), Integer.parseInt(dstSegments[indx]));
            if (compareResult < 0) {
                result = -1;
                break;
            }
            else if (compareResult > 0) {
                result = 1;
                break;
            }
        }
        return result;
    }

    /**
     * 安装摩宝支付服务
     * @param context
     * @param assetPkgPath the path of installation package in assets folder.
     * @throws IOException 安装过程中发生IO异常
     */
    public static void installServer(final Context context, final String assetPkgPath) throws IOException {
        // The target path is the external storage root, then "download", then the asset's file
        // name, so asset "apk/pay.apk" becomes <root>/download/pay.apk.
        String sdRoot = Environment.getExternalStorageDirectory() + "/";
        final String sdFolderName = "download";
        final String pkgFileName = getFileName(assetPkgPath);
        final String sdPkgPath = sdRoot + sdFolderName + "/" + pkgFileName;

        // The folder has to exist before the copy opens a FileOutputStream in it, or that open
        // fails and installServer throws.
        createFolderInSDCard(sdFolderName);
        fromAssetsCopyFileToSD(context, assetPkgPath, sdPkgPath);
        // Only starts the system installer through a VIEW Intent; the install itself finishes, or
        // is cancelled, in that UI after this method returns.
        install(context, sdPkgPath);
    }

    /**
     * 安装应用程序包
     * @param context
     * @param pkgPath the path of installation package.
     */
	private static void install(final Context context, String pkgPath) {
		final Intent intent = new Intent(Intent.ACTION_VIEW); 
        // The package-archive MIME type is what routes the VIEW Intent to the system package
        // installer.
        intent.setDataAndType(Uri.fromFile(new File(pkgPath)), "application/vnd.android.package-archive"); 
        
        context.startActivity(intent);
	}
	
    private static String getFileName(final String path) {
        // Keeps only the last path element, dropping any asset subfolders.
        final File f = new File(path);
        return f.getName();
    }

    private static void createFolderInSDCard(final String folderName) {
        final String folderPath = Environment.getExternalStorageDirectory() + "/" + folderName;
        final File folder = new File(folderPath);
        if (!folder.exists()) {
            // Creates any missing parent folders too; nothing is done when the folder already
            // exists.
            folder.mkdirs();
        }
    }

    /**
     * 复制APK到SDCard
     * @param context
     * @param assetPkgPath APK在assets目录下的路径
     * @param sdPkgPath APK在SDCard上的路径
     * @throws IOException
     */
    private static void fromAssetsCopyFileToSD(final Context context, final String assetPkgPath, final String sdPkgPath) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = context.getAssets().open(assetPkgPath);
            os = new FileOutputStream(sdPkgPath);
            // Copies in 100 KB chunks; read returns -1 at end of stream, and only the bytes
            // actually read are written, so a short last chunk leaves no stale data in the file.
            byte[] buf = new byte[1024 * 100];
            while (true) {
                int readLen = is.read(buf);
                if (readLen < 0) {
                    break;
                }
                os.write(buf, 0, readLen);
            }

            os.flush();
        }
        finally {
            // The output is closed before the input and close errors are swallowed, so only an
            // error from opening, reading or writing reaches the caller.
            if (os != null) {
                try {
                    os.close();
                }
                catch (final IOException e) {
                    // Do nothing
                }
            }
            try {
                if (is != null) {
                    is.close();
                }
            }
            catch (final IOException e) {
                // Do nothing
            }
        }
    }
    
    /**
     * 注册支付结果广播Receiver
     * @param context Context对象
     * @param receiver 广播Receiver
     */
    public static void registerPayResultBroadcastReceiver(final Context context, final PayResultBroadcastReceiver receiver) {
        IntentFilter filter=new IntentFilter();
        // The receiver hears only broadcasts with the exact action "PAY_RESULT".
        filter.addAction("PAY_RESULT");
        // Only a sender holding the pay service's signature permission is heard.
        context.registerReceiver(receiver, filter, SERVER_PACKAGE_NAME + ".permission.INTERNAL_BROADCAST", null);
    }
    
    /**
     * 反注册支付结果广播Receiver
     * @param context Context对象
     * @param receiver 广播Receiver
     */
    public static void unregisterPayResultBroadcastReceiver(final Context context, final PayResultBroadcastReceiver receiver) {
    	// Must be given the same instance that was registered; Android throws
    	// IllegalArgumentException for a receiver that was never registered.
    	context.unregisterReceiver(receiver);
    }
    
    /**
     * Subclasses override onReceive(Context, int) to get the result code; the Intent form below
     * unpacks it and calls that method.
     */
    public static class PayResultBroadcastReceiver extends BroadcastReceiver {

    	/**
		 * @param context  Context对象
		 * @param resultCode 支付结果代码
		 */
		public void onReceive(final Context context, final int resultCode) {
			// do nothing
		}
		
		@Override
		@Deprecated
		public void onReceive(final Context context, final Intent intent) {
        	// A broadcast without a RESULT_CODE extra is passed on as
        	// RESULT_CODE_PAY_RESULT_UNKNOWN.
        	final int resultCode = intent.getIntExtra("RESULT_CODE", RESULT_CODE_PAY_RESULT_UNKNOWN);
        	onReceive(context, resultCode);
        }
    }
}
