/*
 * Checks the server for a newer version of the running app and reacts to the answer. doTask builds
 * an UpdateReq through the static getUpdateInfo, sends it with AboutService, stores the
 * UpdateReponse in updateinfo and records in hasNotify whether a new version was offered; success
 * then reads both fields. success first reconciles the app's validity with AppValidSetting through
 * AppManager. It then uses getIsValidApp to choose a forced update through ForceUpdate, a normal
 * update broadcast handled by UpdateReceiver, or a toast saying the current version is the newest.
 */
package com.jh.common.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.jh.app.util.BaseTask;
import com.jh.app.util.BaseToastV;
import com.jh.common.about.service.AboutService;
import com.jh.common.app.application.AppSystem;
import com.jh.common.app.application.JHApplication;
import com.jh.common.appmanager.AppManager;
import com.jh.common.bean.ContextDTO;
import com.jh.common.bean.UpdateReponse;
import com.jh.common.bean.UpdateReq;
import com.jh.common.test.R;
import com.jh.exception.JHException;
import com.jh.utils.NetUtils;

public class ClickUpdateTask extends BaseTask
{
    private boolean hasNotify = false;// 是否需要更新
    protected UpdateReponse updateinfo; // 响应参数
    private boolean isValid = true;
    protected Context context;

    public Context getContext(){
        return this.context;
    }

    public ClickUpdateTask(Context context)
    {
       this.context = context;
    }

    public UpdateReponse getUpdateinfo()
    {
        return updateinfo;
    }

    public boolean hasUpdate()
    {
        return hasNotify;
    }

    /**
     * True only when a response exists, reports success and names a new version; a failed or
     * version-less response yields false, which makes success fall back to noUpdate.
     */
    protected boolean shouldUpdate()
    {
        if (updateinfo != null)
        {
            if (updateinfo.isIsSuccess())
            {
                if (updateinfo.getNewVersion() != null)
                {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isValid()
    {
        return this.isValid;
    }

    private UpdateReponse getUpdate()
    {
        return getUpdateInfo(context);
    }

    /**
     * Static so the request can be built and sent without a task instance. The host type is sent
     * as the string "1", and the current version is the package's integer versionCode as text,
     * e.g. 37 becomes "37". If the own package can't be looked up, the stack trace is printed and
     * the request goes out without a current version.
     */
    public static UpdateReponse getUpdateInfo(Context context)
    {

        UpdateReq updateReq = new UpdateReq();
        updateReq.setAppId(AppSystem.getInstance().getAppId());
        updateReq.setHostType(String.valueOf(1));

        PackageManager pManager = context.getPackageManager();

        PackageInfo pinfo = null;
        try
        {
            pinfo = pManager.getPackageInfo(context.getPackageName(), 0);
            updateReq.setCurrentVersion(pinfo.versionCode + "");
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        updateReq.setSystemVersion(Build.VERSION.RELEASE);
        updateReq.setNetworkType(NetUtils.getCurrentNetType(context));
        updateReq.setPhoneModel(Build.MODEL);
        updateReq.setUserId(ContextDTO.getCurrentUserId());

        AboutService service = new AboutService();
        return service.getVersion(updateReq);
    }

    @Override
    public void doTask() throws JHException
    {
        // updateinfo must be assigned before shouldUpdate runs, because shouldUpdate reads it;
        // success in turn depends on both fields set here.
        updateinfo = getUpdate();
        hasNotify = shouldUpdate();
    }

    @Override
    public void fail(JHException e)
    {
        super.fail(e);
    }

    @Override
    public void fail(String errorMessage)
    {

        // On failure no response exists, so only a validity already stored as invalid is enforced;
        // with no stored value, or a stored valid value, the app is left as it is.
        AppValidSetting appSet = new AppValidSetting(AppSystem.getInstance().getContext());
        if (appSet.hasValid())
        {
            if (!appSet.isValid())
            {
                AppManager.getInstance().invalid();
            }
        }
    }

    @Override
    public void success()
    {
        // The three branches differ only for a null response: it invalidates the app when the
        // stored setting says invalid, and changes nothing when there is no stored setting or it
        // says valid. With a response, 0 invalidates and any other value revalidates in every
        // branch.
        AppValidSetting appSet = new AppValidSetting(AppSystem.getInstance().getContext());
        if (!appSet.hasValid())
        {
            if (updateinfo != null)
            {
                if (updateinfo.getIsValidApp() == 0)
                {
                    AppManager.getInstance().invalid();
                }
                else
                {
                    AppManager.getInstance().revalid();
                }
            }
        }
        else if (!appSet.isValid())
        {
            if (updateinfo == null)
            {
                AppManager.getInstance().invalid();
            }
            else
            {
                if (this.updateinfo.getIsValidApp() == 0)
                {
                    AppManager.getInstance().invalid();
                }
                else
                {
                    AppManager.getInstance().revalid();
                }
            }
        }
        else
        {
            if (updateinfo != null)
            {
                if (updateinfo.getIsValidApp() == 0)
                {
                    AppManager.getInstance().invalid();
                }
                else
                {
                    AppManager.getInstance().revalid();
                }
            }
        }
        // Value 0 marks an invalid app and stops here; 2 requests a forced update and 1 a normal
        // one, each falling back to the no-update toast when hasNotify is false. Any other value
        // does nothing further.
        if (this.updateinfo == null || this.updateinfo.getIsValidApp() == 0)
        {
            return;
        }
        else if (this.updateinfo.getIsValidApp() == 2)
        { // 强制升级
            if (hasUpdate())
            {
                forceUpdate();
            }

            else
            {
                noUpdate();
            }
        }
        else if (this.updateinfo.getIsValidApp() == 1)
        { // 普通升级
            if (hasUpdate())
            {
                normalUpdate();
            }
            else
            {
                noUpdate();
            }
        }
    }

    /**
     * 强制升级提示框
     */
    public void forceUpdate()
    {
        ForceUpdate.getInstance().forceUpdate(updateinfo);
        JHApplication.UpdateFlag = 2; // 标记成强制升级
    }

    /**
     * 普通升级
     */
    public void normalUpdate()
    {
        // The broadcast carries updateinfo as a serializable extra, which UpdateReceiver.onReceive
        // reads back to show its optional update dialog.
        context.sendBroadcast(UpdateReceiver.getUpdateIntent(updateinfo, context));
    }

    /**
     * 不需要升级
     */
    public void noUpdate()
    {
        BaseToastV.getInstance(context).showToastLong(context.getString(R.string.currentversionishighest));
    }

}
