/*
 * Static helpers for an app locker: platform version flags, lists of package names,
 * security-provider setup, status-bar and colour-darkness checks, storage of a wallpaper-style
 * background, scanning of launcher apps, permission dialogs, and control of AppLockService. The
 * save, delete and load methods for the background all use one file, "background.jpg", in the
 * app's private files directory. Every service start or stop first writes the locker-enabled flag
 * in LockerPreferences and then acts only if isServiceRunning says a change is needed.
 * checkUsagePermission either starts the service at once or shows a dialog whose OK button leads
 * to system settings. It also registers a watcher that later starts the service and relaunches
 * MainActivity.
 */
package com.zenvanix.smartlocker.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.graphics.ColorUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.zenvanix.smartlocker.R;
import com.zenvanix.smartlocker.checker.utils.UsageStatsUtils;
import com.zenvanix.smartlocker.component.AppLockService;
import com.zenvanix.smartlocker.component.LockableApp;
import com.zenvanix.smartlocker.component.LockerPreferences;
import com.zenvanix.smartlocker.ui.MainActivity;
import com.zenvanix.smartlocker.ui.widgets.MDToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

/**
 * Holds only static members, and the private constructor below stops instantiation, so callers use
 * the class name directly.
 */
public class Utils{
    /**
     * These four flags are read from Build.VERSION once, when the class loads, and stay fixed for
     * the process lifetime.
     */
    public static final boolean ATLEAST_M = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    public static final boolean ATLEAST_N = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    public static final boolean ATLEAST_O = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    public static final boolean ATLEAST_L = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    // Package names of known social network apps
    public static final String[] socialApps = {"com.facebook.lite", "com.facebook.katana", "com.instagram.android",
            "sg.bigo.live", "com.cmcm.live", "com.zhiliaoapp.musically", "in.mohalla.sharechat",
            "com.freesocialtipz.guideforwhatsappmessengerandchatcallwhatsappapplicationforwhatsapptipstricks",
            "com.pinterest", "info.cloneapp.mochat.in.goast", "com.snapchat.android", "com.bsb.hike", "com.clip",
            "com.SoundDroid.UpdateAadharCardDetails", "com.mi.global.bbs", "com.parallel.space.lite",
            "com.linkedin.android", "com.lik.autooo.ftoliked", "sk.forbis.messenger", "com.phonegap.helloepfo",
            "com.ansh.hindicalender", "com.shaadi.android", "com.google.android.apps.plus", "com.quora.android",
            "epfo.aplicpuj", "com.jeevansathi.android", "com.fullfunapps.bhagavadgitaquotes",
            "com.synergetechsolutions.nearbylive", "com.sourcecanyon.whatsClone", "chat.appfactory360.com.lovechat",
            "com.fsp.android.c", "com.facebook.Mentions", "com.frind", "yapp.likerapp", "com.exutech.chacha",
            "com.az.giffapp", "com.jaumo", "com.bba.vma", "com.mobiletracker.location", "com.nebula.mamu",
            "com.getlikes.machineliker", "com.instagram.stalker", "nikhil.nixify.satbarautaramaharashtra",
            "com.fsp.android.friendlocator", "com.bharatmatrimony", "com.mrowlandroid", "com.svrlabs.attitude",
            "com.bb.hindicalender", "com.shareblast", "com.likeappnew.machineliker", "com.fullfunapps.successstories",
            "com.tumblr", "com.reizapps.whoviewed.facebook", "com.dualaccounts.multimessenger",
            "com.newapp.lads.autolikefb", "yw.wemet.zulka", "com.waplogmatch.social", "com.shubh.utsavacharaja",
            "com.futurebits.instamessage.free", "com.videochat.livu", "com.huwastore.fbautolikes", "com.badoo.mobile",
            "com.stupeflix.legend", "spiritualstudio.sukhkartadukhharta", "com.gme.groupsforwhatsapp",
            "com.genesistech.statussaver", "apps.anand.grampanchayatappinhindi2018", "get.followers.plus",
            "go.dev.matchandtalk", "com.pitara", "com.mobincube.teachers_day_guru_purnima.sc_3L8N81",
            "com.fullfunapps.goodmorninggoodnight", "status.raja.whatsappjokes", "com.bytesun.tokbiz",
            "com.AngleApp.GoodMorningNightFeeling", "com.tamilmatrimony", "com.centifreerecharge.app",
            "com.pockybop.sociali", "com.AngleApp.BirthdayWishesMessages", "com.lazygeniouz.saveit",
            "com.whatsgroup.groupwhatsadd", "com.textmeinc.textme", "in.yourquote.app",
            "com.fullfunapps.kabirdohesalokbani", "com.linkedin.android.lite", "appliedlife.pvtltd.SHEROES",
            "com.skymapglobal.ktp_citizen", "com.topface.topface", "w.girlschat", "hellomobile.hello",
            "com.apps.tipsforwhatsapp", "com.ogodatingapps.divorceddatingsite", "com.Telegram.India",
            "adultroom.luckyvideochat.indianchatomegle.chatroom", "com.goldenheavan.gifcollections",
            "ptl.telangana.echallan.traffic", "com.ansh.kannadacalender", "com.kulfy", "com.lovequotesfrontdoor007",
            "com.telugumatrimony", "com.mymandir", "com.boostfast.likes", "io.friendly", "com.bloomyapp",
            "com.wEAadhar_5185428", "com.video.chat.kiwi", "org.wordpress.android", "com.IndiaChatMessenger",
            "com.jaumo.lesbian", "com.t22appz.smileys", "com.ansh.lovewalls", "com.sparken.policealert",
            "jokes.chutkule", "com.leo.groupchatindia", "com.picartstudio.dualwhatsapp", "com.glympse.android.glympse",
            "chat.teen", "com.girlsaskguys", "net.prtm.myfamily", "com.imvu.mobilecordova", "com.whatisone.afterschool",
            "mobi.jackd.android", "com.getfollowersformusically", "com.dates4life.dev",
            "stickydevelopers.com.lovechatimages", "com.enflick.android.TextNow", "com.hornet.android",
            "com.chitchat.dev", "com.sabagadev.whoviewedmyprofile", "com.cmcm.shorts",
            "com.htc.sense.socialnetwork.facebook", "ru.kidcontrol.gpstracker", "computer.schroeder.freeyoutubesubs",
            "com.infibond.infi", "com.bluelionmobile.qeep.client.android", "com.rmsoft.follower.insight",
            "com.GoFundMe.GoFundMe", "com.blendr.mobile", "socials.com.application",
            "com.internetdesignzone.birthdaymessages", "com.chatous.chatous", "socil.netw.com", "com.FunForMobile.main",
            "com.timehop", "com.nextdoor", "com.emojifamily.emoji.keyboard.sticker.MiddleFingerGif",
            "soicalmediaen.com.soicalmediaen", "com.redcactus.repost", "net.activetheory.paperplanes",
            "com.opengarden.firechat", "com.dk.omega.chat", "it.bjarn.android.subscribercount",
            "com.herzick.houseparty", "com.tp.emoji.aaa", "com.stingjajaws.getfriends1229", "io.jmobile.instant",
            "com.globalboosting.socialmanagement", "com.keek", "com.hearmeout", "com.nhn.android.band",
            "com.signal.android", "com.teampeanut.peanut", "com.adam4adam.radar2.ui", "messenger.social.chat.apps",
            "com.africamob.afromojilite", "com.textmeinc.freetone", "com.black4whitedating.app", "com.ripl.android",
            "com.pinger.textfree", "com.gpower.insights", "com.narvii.amino.manager", "com.f2f.Fun.Live",
            "com.musicallyfansboost", "com.plus.fb", "com.mewe", "com.uniformdating", "co.lomics.android",
            "com.weareher.her", "bibile.inspiration.christian.love.blessed.prayer.pray.free",
            "com.addsnapchatfriends.sfriends", "com.stingjajaws.kkfriends0213", "com.amolatina",
            "com.getmobipromo.android.air", "com.kickstarter.kickstarter", "com.skout.android", "com.mywickr.wickr2",
            "com.lavendrapp.lavendr", "com.socialfan.magicstore", "com.areyouinterested.android", "com.hi5.app",
            "livevideochat.newomg.strangervideo.chatroom", "com.loudtalks", "com.appriss.mobilepatrol",
            "com.pinteretip.est", "com.wFeaturedContentonMyspace_5366940", "com.baretreemedia.emojitap",
            "com.likeme.cheatlike", "com.bringsgame.love", "com.appspot.scruffapp", "com.melonapps.melon",
            "com.mejorapps.fastboostpro", "com.meetup", "com.rain.liteforfacebook2017", "jp.naver.lineplay.android",
            "com.dejami.WedPics", "com.waplog.social", "com.mindcandy.popjam", "com.pinger.textfree.call",
            "com.nintendo.zaaa", "com.dating.android", "com.textfun.text.free.call", "com.zhiliaoapp.lively",
            "com.science.wishboneapp", "followers.likes.flaming", "com.singlesaroundme.android", "com.f2f.Gogo.Live",
            "com.selvaraj.twoway.android", "com.shejiao.eaglelive", "com.teamblind.blind", "tv.periscope.android",
            "com.magicjack", "com.repost", "com.crownformusicallyfollowers", "younow.live", "com.tozelabs.tvshowtime",
            "com.itonline.anastasiadate", "com.asiandate", "com.pof.android", "com.grindrapp.android",
            "com.chatgum.chat.rooms", "me.msqrd.android", "com.desichat.socialapp",
            "com.who.viewed.likes.stalks.me.on.my.profile", "com.weheartit", "com.shareitagain.whatslov.app",
            "com.infostream.seekingarrangement", "com.riseproject.supe", "com.profile.admires_stalkers_unknown",
            "com.haziim.usernamesforkik", "fast.explorer.web.browser", "com.boo.chat", "com.hootsuite.droid.full",
            "com.glynk.app", "com.ilocatemobile.track", "com.ghostcodes", "biz.trans", "com.spark.christianmingle",
            "com.woozworld.woozworld.app", "net.lovoo.android", "com.skyfireapps.followersinsightapp", "com.askfm",
            "com.zhiliaoapp.musicallylite", "com.reddit.frontpage", "com.stumbleupon.android.app",
            "com.twitter.android", "com.vkontakte.android", "com.yahoo.mobile.client.android.flickr", "ru.ok.android",
            "com.google.android.youtube"};
    // Package names of known messaging apps
    public static final String[] messagingApps = {"com.quoord.tapatalkpro.activity", "com.groupme.android",
            "com.sgiggle.production", "com.moplus.moplusapp", "com.google.android.apps.fireball",
            "com.google.android.talk", "com.tencent.mm", "com.talkray.client", "com.yahoo.mobile.client.android.im",
            "com.imo.android.imoim", "kik.android", "com.glidetalk.glideapp", "sh.whisper", "com.gogii.textplus",
            "com.textra", "com.mysms.android.sms", "com.skype.raider", "com.oovoo", "com.facebook.orca",
            "com.crazystudio.mms6", "com.bbm", "com.jb.gosms", "com.google.android.apps.messaging",
            "com.google.android.apps.hangoutsdialer", "com.whatsapp", "com.riteshsahu.SMSBackupRestore",
            "com.viber.voip", "com.remind101", "com.myyearbook.m", "me.dingtone.app.im", "com.p1.chompsms", "ru.mail",
            "com.unearby.sayhi", "com.kakao.talk", "com.taggedapp", "jp.naver.line.android",
            "org.thoughtcrime.securesms", "de.shapeservices.impluslite", "org.telegram.messenger",
            "com.concentriclivers.mms.com.android.mms", "com.cool.sms", "com.wplus_4276906", "com.nimbuzz", "com.slack",
            "com.talkatone.android"};

    /**
     * Private so that no instance of this helper can be created.
     */
    private Utils(){}

    /**
     * Prepares TLS support: the SSLContext lookup only checks that TLSv1.2 is available, because
     * the returned context is not kept. ProviderInstaller then asks Google Play services to update
     * the security provider. Every failure is printed and swallowed, so the caller carries on as
     * if setup succeeded.
     */
    public static void initializeSSLContext(Context mContext){
        try{
            SSLContext.getInstance("TLSv1.2");
        }catch (NoSuchAlgorithmException e){
            e.printStackTrace();
        }
        try{
            ProviderInstaller.installIfNeeded(mContext.getApplicationContext());
        }catch (GooglePlayServicesRepairableException e){
            e.printStackTrace();
        }catch (GooglePlayServicesNotAvailableException e){
            e.printStackTrace();
        }
    }

    /**
     * Requests dark status-bar icons on API 23 and later; on older releases the call does nothing.
     */
    public static void setLightStatusBar(@NonNull View view){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            int flags = view.getSystemUiVisibility();
            // ORing the flag in keeps any visibility flags the view already had instead of
            // replacing them.
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            view.setSystemUiVisibility(flags);
        }
    }

    /**
     * Converts to HSL and calls the colour dark when its lightness is below 0.4, for example
     * 0xFF333333 (lightness about 0.2) is dark and white (1.0) is not. Alpha plays no part.
     */
    public static boolean isColorDark(int color){
        float[] colorArray = new float[3];
        ColorUtils.colorToHSL(color, colorArray);
        return colorArray[2] < 0.4f;
    }

    /**
     * Judges a whole bitmap by counting dark pixels and reports dark when at least 45% of them are
     * dark. It copies every pixel into one int array, so memory grows with width times height.
     */
    public static boolean isColorDark(Bitmap bitmap){
        // Example: a 100 by 100 bitmap gives a threshold of 4500, so 4500 or more dark pixels make
        // it dark.
        float darkPixelThreshold = bitmap.getWidth() * bitmap.getHeight() * 0.45f;
        int darkPixels = 0;
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for(int color : pixels){
            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);

            // Weighted brightness on the 0 to 255 scale using the 0.299/0.587/0.114 luma weights;
            // alpha is ignored. For example, (200, 100, 50) gives 59.8 + 58.7 + 5.7 = 124.2.
            double luminance = 0.299 * r + 0.587 * g + 0.114 * b;

            // The cut-off of 150 is well above mid-grey, so the example pixel with 124.2 counts as
            // dark.
            if(luminance < 150){
                darkPixels++;
            }
        }
        return darkPixels >= darkPixelThreshold;
    }

    /**
     * Writes the bitmap off the calling thread through AsyncTask's shared executor and returns at
     * once. A getBackgroundFromFile call made right afterwards can therefore still see the
     * previous file or an incomplete one.
     */
    public static void saveBackgroundToFile(Context context, Bitmap bmp){
        // The path is built before the task runs and is the same one deleteBackground and
        // getBackgroundFromFile use.
        final String path = context.getFilesDir() + File.separator + "background.jpg";
        AsyncTask.execute(new Runnable(){
            @Override
            public void run(){
                FileOutputStream out = null;

                try{
                    out = new FileOutputStream(path);
                    // The bytes are PNG despite the .jpg name; BitmapFactory recognises the format
                    // from the content, so loading still works. PNG is lossless, so the quality
                    // value of 100 has no effect.
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                }catch(Exception e){
                    e.printStackTrace();
                }finally{
                    try{
                        if(out != null){
                            out.close();
                        }
                    }catch(IOException e){
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public static void deleteBackground(Context context){
        String path = context.getFilesDir() + File.separator + "background.jpg";
        File background = new File(path);
        try{
            // File.delete reports failure through its return value, which is ignored, so deleting
            // when no background was saved is a silent no-op.
            background.delete();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public static Bitmap getBackgroundFromFile(Context context){
        // Decodes at a size scaled toward the current screen size to limit memory. If the file is
        // missing or unreadable, BitmapFactory returns null, so callers must handle a null result.
        int[] screenSizes = Utils.getScreenSize(context);
        String path = context.getFilesDir() + File.separator + "background.jpg";
        return decodeSampledBitmapFromPath(path, screenSizes[0], screenSizes[1]);
    }

    public static int[] getScreenSize(Context context){
        // Fallback size, used only when the window service is unavailable.
        int xSize = 400;
        int ySize = 800;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if(wm != null){
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            xSize = size.x;
            ySize = size.y;
        }

        return new int[]{xSize, ySize};
    }

    /**
     * Decodes in two passes: the first reads only the image dimensions, and the second decodes the
     * pixels subsampled by the factor chosen from them.
     */
    private static Bitmap decodeSampledBitmapFromPath(String path, int reqWidth, int reqHeight){

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, no pixel memory is allocated; only outWidth and outHeight
        // are filled in. Both are -1 when decoding fails, which leads to a sample size of 1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    // These two reduce the memory used by the loaded bitmap
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight){
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // No downsampling is needed when the image already fits within the requested size in both
        // dimensions, so the factor stays 1.
        if(height > reqHeight || width > reqWidth){
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth){
                // Example: a 4320 by 7680 image with a requested size of 1080 by 1920 has halves
                // of 2160 and 3840. The loop gives 2, then 4, and stops at 4 because 3840/4 = 960
                // is below 1920. The result is 1080 by 1920.
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Builds one LockableApp for each launcher activity, using its label and icon and excluding
     * this app's own package. An app that has several launcher activities appears once for each.
     * The work runs on the calling thread, and the listener is called before the list is returned.
     */
    public static List<LockableApp> getInstalledApps(Context context, OnFinishListener finishListener){
        List<LockableApp> tempList = new ArrayList<>();

        List<ResolveInfo> infoList = getAppsWithLaunchIntent(context);
        for(ResolveInfo currentResolveInfo : infoList){
            ActivityInfo currentActivityInfo = currentResolveInfo.activityInfo;
            ApplicationInfo currentApplicationInfo = currentActivityInfo.applicationInfo;
            // Gather the app name
            int currentLabelResource = currentResolveInfo.labelRes;
            // The label resource falls back from the resolve entry to the activity and then to the
            // application. A 0 that is left over sends getAppString to its application-label
            // fallback.
            if(currentLabelResource == 0)
                currentLabelResource = currentActivityInfo.labelRes;
            if(currentLabelResource == 0)
                currentLabelResource = currentApplicationInfo.labelRes;
            // Gather the app icon
            Drawable currentIconResource = currentResolveInfo.loadIcon(context.getPackageManager());
            // The icon falls back in the same order as the label.
            if(currentIconResource == null)
                currentIconResource = currentActivityInfo.loadIcon(context.getPackageManager());
            if(currentIconResource == null)
                currentIconResource = currentApplicationInfo.loadIcon(context.getPackageManager());
            // Add the found app to the list
            LockableApp currentInstalledApp = new LockableApp(getAppString(context, currentActivityInfo.packageName, currentLabelResource), currentActivityInfo.packageName, currentIconResource, false);
            // The entry is built before this check, but the app's own package is filtered out so
            // it can never lock itself.
            if(!currentActivityInfo.packageName.equals(context.getPackageName()))
                tempList.add(currentInstalledApp);
        }

        // Called synchronously just before returning, so the listener runs before the caller holds
        // the list; passing a null listener throws here.
        finishListener.onFinish();
        return tempList;
    }

    private static List<ResolveInfo> getAppsWithLaunchIntent(Context context){
        List<ResolveInfo> list;
        // A null context yields an empty list, so getInstalledApps then skips its loop, calls the
        // listener and returns an empty result.
        if(context == null){
            list = new ArrayList<>();
        }else{
            PackageManager pm = context.getApplicationContext().getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Matches every activity that declares MAIN plus LAUNCHER, which is the set of entries
            // that appear in a home-screen launcher.
            list = pm.queryIntentActivities(intent, PackageManager.GET_META_DATA);
        }
        return list;
    }

    public static String getAppString(Context context, String packageName, int rawResourceIdentifier){
        String returnThis = "";
        PackageManager pm = context.getApplicationContext().getPackageManager();
        // Resolves the string resource from the target package's own resources; getText returns
        // null when that lookup fails.
        CharSequence resourceText = pm.getText(packageName, rawResourceIdentifier, null);
        if(resourceText != null){
            returnThis = resourceText.toString();
        }else{
            // Only a 0 identifier falls back to the application label. A failed lookup with a
            // nonzero identifier, or an unknown package, leaves the empty string.
            if(rawResourceIdentifier == 0)
                try{
                    ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                    returnThis = pm.getApplicationLabel(applicationInfo).toString();
                }catch(PackageManager.NameNotFoundException e){
                    e.printStackTrace();
                }
        }
        return returnThis;
    }

    /**
     * Returns true only when the service was started immediately, which happens before Lollipop
     * (no usage-access check) or when access is already granted. When it shows the dialog it
     * returns false, and the service start happens later from the AppOps watcher.
     */
    public static boolean checkUsagePermission(final Activity activity){
        boolean returnValue = false;

        if(!Utils.ATLEAST_L){
            startAppLockerServiceInternal(activity);
            returnValue = true;
        }else if(!UsageStatsUtils.isUsageStatsPermissionEnabled(activity)){
            // The dialog cannot be dismissed by tapping outside, so the user must choose OK or
            // Cancel.
            final Dialog permissionDialog = new Dialog(activity, R.style.CustomDialogStyle);
            permissionDialog.setCanceledOnTouchOutside(false);
            permissionDialog.setContentView(R.layout.dialog_permission_view);
            TextView okBtn = permissionDialog.findViewById(R.id.okBtn);
            okBtn.setOnClickListener(new View.OnClickListener(){
                // This branch is only reached on Lollipop or later, which is where the usage-stats
                // AppOps constants exist.
                @SuppressLint("NewApi")
                @Override
                public void onClick(View view){
                    // Skipping all work when the activity is finishing avoids dismissing the
                    // dialog or launching screens from a dying activity.
                    if(!activity.isFinishing()){
                        if(permissionDialog.isShowing()){
                            permissionDialog.dismiss();
                        }
                        final AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
                        if(appOps != null){
                            // The watcher is registered before settings opens so that the grant is
                            // noticed while the user is still in the settings screen.
                            appOps.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS, activity.getPackageName(),
                                    new AppOpsManager.OnOpChangedListener(){
                                        @Override
                                        public void onOpChanged(String op, String packageName){
                                            // The mode is checked again on every callback because
                                            // the callback also fires for changes that are not a
                                            // grant. Only MODE_ALLOWED for this app's own uid
                                            // proceeds.
                                            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                                                    android.os.Process.myUid(), activity.getPackageName());
                                            if(mode == AppOpsManager.MODE_ALLOWED){
                                                // Unregistering first makes the grant handled once.
                                                // If access is never granted, the watcher stays
                                                // registered.
                                                appOps.stopWatchingMode(this);
                                                startAppLockerServiceInternal(activity);
                                                // CLEAR_TASK with NEW_TASK replaces the task with a
                                                // fresh MainActivity, bringing the user back from
                                                // settings into the app.
                                                Intent activityIntent = new Intent(activity, MainActivity.class);
                                                activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                activity.startActivity(activityIntent);
                                            }
                                        }
                                    });
                        }
                        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NEW_TASK);

                        try{
                            // Opens the system usage-access list, where the user must enable this
                            // app.
                            activity.startActivity(intent);
                        }catch(SecurityException e){
                            // If that screen refuses the launch with a SecurityException, Wi-Fi
                            // settings opens instead; this second launch is not guarded.
                            activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        }

                        // Fills the "%s" placeholder in the tip with the app name. The tip is
                        // shown as a long toast over the settings screen.
                        String toastMessage = activity.getText(R.string.tip_select_service).toString()
                                .replaceAll("%s", activity.getString(R.string.app_name));
                        MDToast.makeText(activity, toastMessage, Toast.LENGTH_LONG, true).show();
                    }
                }
            });
            final TextView cancelBtn = permissionDialog.findViewById(R.id.cancelBtn);
            cancelBtn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    if(permissionDialog.isShowing()){
                        permissionDialog.dismiss();
                    }
                    // Cancelling also stops the locker and clears the enabled flag, so refusing
                    // usage access turns locking off.
                    stopAppLockerService(activity);
                }
            });
            permissionDialog.show();
        }else{
            startAppLockerServiceInternal(activity);
            returnValue = true;
        }

        return returnValue;
    }

    public static boolean canDrawOverlay(final Activity activity){
        boolean toReturn = true;
        // Only API 23 and later has a runtime overlay permission; earlier releases fall through
        // and return true.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(activity)){
            toReturn = false;
            final Dialog permissionDialog = new Dialog(activity, R.style.CustomDialogStyle);
            permissionDialog.setCanceledOnTouchOutside(false);
            permissionDialog.setContentView(R.layout.dialog_permission_view);
            // Reuses the usage-permission layout and swaps in the overlay explanation text.
            TextView label = permissionDialog.findViewById(R.id.label);
            label.setText(R.string.overlay_message);
            TextView okBtn = permissionDialog.findViewById(R.id.okBtn);
            okBtn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    if(!activity.isFinishing()){
                        if(permissionDialog.isShowing()){
                            permissionDialog.dismiss();
                        }
                        // The package: URI opens the overlay setting for this app directly.
                        // Nothing here observes the grant, so only a later call reports true.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(intent);
                    }
                }
            });
            final TextView cancelBtn = permissionDialog.findViewById(R.id.cancelBtn);
            cancelBtn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    // Unlike the usage-access dialog, cancelling here only closes the dialog and
                    // leaves the service alone.
                    if(permissionDialog.isShowing()){
                        permissionDialog.dismiss();
                    }
                }
            });
            permissionDialog.show();
        }
        // False means a dialog was shown and the permission is still missing at the time of
        // return.
        return toReturn;
    }

    public static void stopAppLockerService(Context context){
        // The flag is cleared even when no service is running, so the stored state always reads
        // disabled after this call.
        LockerPreferences.getInstance().setLockerEnabled(false);
        if(isServiceRunning(context, AppLockService.class)){
            try{
                Intent myServiceIntent = new Intent(AppLockService.APP_LOCK_INTENT_ACTION);
                // Setting the package makes the action-based intent explicit, which Lollipop and
                // later require for service intents.
                myServiceIntent.setPackage(context.getPackageName());
                context.stopService(myServiceIntent);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    public static void startAppLockerServiceExternal(Context context){
        LockerPreferences.getInstance().setLockerEnabled(true);
        if(!isServiceRunning(context, AppLockService.class)){
            try{
                Intent myServiceIntent = new Intent(AppLockService.APP_LOCK_INTENT_ACTION);
                myServiceIntent.setPackage(context.getPackageName());
                // From Oreo, a foreground start is used because background service starts are
                // restricted there.
                if(ATLEAST_O){
                    context.startForegroundService(myServiceIntent);
                }else{
                    context.startService(myServiceIntent);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Does the same as startAppLockerServiceExternal, except that it also adds FIRST_LAUNCH_FLAG
     * as true.
     */
    public static void startAppLockerServiceInternal(Context context){
        LockerPreferences.getInstance().setLockerEnabled(true);
        if(!Utils.isServiceRunning(context, AppLockService.class)){
            try{
                Intent myServiceIntent = new Intent(AppLockService.APP_LOCK_INTENT_ACTION);
                // The extra is only delivered when a new start is sent, so an already running
                // service never receives it from here.
                myServiceIntent.putExtra(AppLockService.FIRST_LAUNCH_FLAG, true);
                myServiceIntent.setPackage(context.getPackageName());
                if(ATLEAST_O){
                    context.startForegroundService(myServiceIntent);
                }else{
                    context.startService(myServiceIntent);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass){
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if(manager != null){
            // Integer.MAX_VALUE puts no cap on how many running services are listed. On newer
            // Android releases this list covers only the caller's own services.
            for(ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)){
                // Matching is by class name alone; the package of the running service is not
                // compared.
                if(serviceClass.getName().equals(service.service.getClassName())){
                    return true;
                }
            }
            return false;
        }else{
            return false;
        }
    }

    public static boolean hasInternetConnection(Context context){
        boolean hasConnection = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager != null){
            // Reports true as soon as any network is in the CONNECTED state. This reflects the
            // link state only and does not test whether the internet can actually be reached.
            NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
            if(info != null){
                for(NetworkInfo anInfo : info){
                    if(anInfo.getState() == NetworkInfo.State.CONNECTED){
                        hasConnection = true;
                        break;
                    }
                }
            }
        }
        return hasConnection;
    }

    public interface OnFinishListener{
        /**
         * Called once by getInstalledApps on the calling thread after the scan finishes and before
         * the list is returned.
         */
        void onFinish();
    }
}
