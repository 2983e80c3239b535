/*
 * Updates firmware on a list of devices one after another, and reports progress and a final sorted
 * result to an OTAHelper.OTAHelperInnerCode listener. startOTA stores its inputs, builds
 * innerCallback with init(), reports INIFILE and calls nextDevice. nextDevice creates a fresh
 * OTAImpl for the device at index and starts its application-mode connection. OTAImpl reports back
 * through innerCallback, which forwards codes to the listener and adds each MAC to a result list;
 * on success, failure, timeout or unsuitable firmware it calls nextDevice again. Once index passes
 * the end of the list, or on a stop, taskFinish hands the result lists over in a fixed order.
 */
package com.ixmedex.sdk.ibeacon.ota.nordic;

import android.content.Context;

import com.ixmedex.sdk.ibeacon.data.helper.OTAHelper;
import com.ixmedex.sdk.ibeacon.util.Logger;

import java.io.File;
import java.util.ArrayList;

/**
 * 功能：对Nordic蓝牙进行OTA升级操作的辅助类
 *
 */

public class NordicOTAHelper {

    //每次调用都创建一个新的实例
    public static NordicOTAHelper newOTAHelper(){
        return new NordicOTAHelper();
    }

    /**
     * Private, so instances come only from newOTAHelper.
     */
    private NordicOTAHelper(){}


    private Context context;
    private ArrayList<String> macList;
    private File firmwareFile;

    private OTAHelper.OTAHelperInnerCode innerCode;
    InnerCallback innerCallback = null;

    /**
     * OTAImpl for the device now being updated, and null until the first nextDevice. stopOTATask
     * checks it to choose between stopping a live transfer and finishing at once.
     */
    private OTAImpl impl = null;

    /**
     *对初始化升级后结果进行保存的集合容器
     */
    private ArrayList<String> success = new ArrayList<>();
    private ArrayList<String> failure = new ArrayList<>();
    private ArrayList<String> timeOut = new ArrayList<>();
    private ArrayList<String> notOur = new ArrayList<>();
    private ArrayList<String> passEror = new ArrayList<>();
    private ArrayList<String> notSupport = new ArrayList<>();
    private ArrayList<String> laseVersion = new ArrayList<>();
    private ArrayList<String> versionError = new ArrayList<>();
    private ArrayList<String> lowBattery = new ArrayList<>();


    /**
     * Filled only by taskFinish. The listener gets the nine lists in the order success, failure,
     * timeOut, notOur, notSupport, passEror, laseVersion, versionError, lowBattery, and must read
     * them by position.
     */
    private ArrayList<ArrayList<String>> otaResult = new ArrayList<>();
    /**
     * Starts at -1 so the first ++index in nextDevice yields 0.
     */
    private int index = -1;


    /**
     * 启动对nordic蓝牙进行OTA升级的方法
     */
    public void startOTA(Context context, ArrayList<String> macList, File firmwareFile, final OTAHelper.OTAHelperInnerCode innerCode){
        this.context = context;
        this.macList = macList;
        this.firmwareFile = firmwareFile;
        // init must come before nextDevice, because nextDevice passes innerCallback to the new
        // OTAImpl. The get(0) below needs a non-empty macList, otherwise it throws
        // IndexOutOfBoundsException.
        init();

        this.innerCode = innerCode;
        innerCode.onCode(OTAHelper.INIFILE,macList.get(0));
        nextDevice();

    }

    /**
     * 停止对nordic蓝牙进行OTA升级任务的方法
     */
    public void stopOTATask(){
        // With a live OTAImpl, stop only sets a flag and disconnects; its GATT callbacks then send
        // code_stop_task, which ends the task in init's callback.
        if (impl != null){
            impl.stop();
        }else {
            taskFinish();
        }
    }

    /**
     * OTA升级辅助方法初始化
     */
    private void init(){
        innerCallback =new InnerCallback(){

            @Override
            public void onCode(int code,String mac) {
                switch (code){
                    case code_init_finish:
                        break;
                    case code_state_conn:
                        innerCode.onCode(OTAHelper.CONNING,mac);
                        break;
                    case code_state_exception:
                        failure.add(mac);
                        innerCode.onCode(OTAHelper.FAULIRE,mac);
                        break;
                    case code_state_reconn:
                        innerCode.onCode(OTAHelper.CONNING,mac);
                        break;
                    case code_state_timeout:
                        timeOut.add(mac);
                        innerCode.onCode(OTAHelper.TIMEOUT,mac);
                        nextDevice();
                        break;
                    case code_state_to_bootoader:
                        innerCode.onCode(OTAHelper.BOOTLOADER,mac);
                        break;
                    case code_not_ok_firmware:
                        versionError.add(mac);
                        nextDevice();
                        break;
                    // Every MAC from the current index to the end goes into failure. For example,
                    // with five MACs stopped at index 2, the MACs at 2, 3 and 4 are added and
                    // index ends at 5 before the results are sent.
                    case code_stop_task:
                        while (index < macList.size()){
                            failure.add(macList.get(index));
                            index++;
                        }
                        taskFinish();
                        break;
                }
            }

            @Override
            public void onProgress(String mac, String progress) {
                // OTAImpl sends progress as text such as "50.00", which is parsed and truncated to
                // 50. Text that is not a number throws NumberFormatException.
                innerCode.onCurProgress(mac, (int) Float.valueOf(progress).floatValue());
            }

            @Override
            public void onSuccess(String mac) {
                innerCode.onCode(OTAHelper.SUCCESS,mac);
                success.add(mac);
                nextDevice();
            }

            @Override
            public void onFailure(String mac) {
                innerCode.onCode(OTAHelper.FAULIRE,mac);
                failure.add(mac);
                nextDevice();
            }
        };
    }


    private void nextDevice(){
        // Pre-increment moves to the next MAC first: with three MACs the calls handle indices 0, 1
        // and 2, and the fourth call finishes. A new OTAImpl per device means its connection flags
        // start fresh. onTotalProgress receives the zero-based index, so the first device is
        // reported as 0 of 3.
        if (++index < macList.size()){
            impl = new OTAImpl(innerCallback);
            impl.init(firmwareFile);
            innerCode.onTotalProgress(index,macList.size());
            innerCallback.onCode(InnerCallback.code_init_finish,macList.get(0));
            impl.conn2App(context,macList.get(index));
        }else {
            taskFinish();
        }
    }

    private void taskFinish(){
        Logger.i("debug_ota_result", "success:" + success.size() +
                "\nfailure:" + failure.size() +
                "\ntimeOut:" + timeOut.size() +
                "\nnotOur:" + notOur.size() +
                "\nnotSupport:" + notSupport.size() +
                "\npassEror:"+passEror.size()+
                "\nlaseVersion:"+laseVersion.size()+
                "\nversionError:"+versionError.size()+
                "\nlowBattery:"+lowBattery.size()+"\n");

        otaResult.add(success);
        otaResult.add(failure);
        otaResult.add(timeOut);
        otaResult.add(notOur);

        otaResult.add(notSupport);
        otaResult.add(passEror);
        otaResult.add(laseVersion);
        otaResult.add(versionError);

        otaResult.add(lowBattery);
        innerCode.onOTAResult(otaResult);
    }

    /**
     * Empties every result list and otaResult, and sets index back to -1.
     */
    private void clear(){
        index = -1;
        success.clear();
        failure.clear();
        timeOut.clear();
        notOur.clear();

        notSupport.clear();
        passEror.clear();
        laseVersion.clear();
        versionError.clear();

        lowBattery.clear();
        otaResult.clear();

    }


    /**
     * Codes 1 to 8 that OTAImpl passes to onCode, alongside per-device progress, success and
     * failure.
     */
    public interface InnerCallback {
        int code_init_finish = 1;
        int code_state_conn = 2;
        int code_state_to_bootoader = 3;
        int code_state_reconn = 4;

        int code_state_timeout = 5;
        int code_state_exception = 6;
        int code_not_ok_firmware = 7;
        int code_stop_task = 8;


        void onCode(int code,String mac);
        void onProgress(String mac,String progress);
        void onSuccess(String mac);
        void onFailure(String mac);
    }


}
