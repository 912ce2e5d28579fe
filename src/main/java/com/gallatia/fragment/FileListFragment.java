/*
 * Shows two file browsers and a transfer panel, switched by the rg_c radio group. The shared list
 * points at the router host, over SMB when KIRouterService is not remote and through
 * KIRemoteFileItem when it is; the local list starts at /storage. Views are injected into static
 * fields so the static handlers and adapters can reach them. Copy stores the selection in
 * readyForCopy, and paste turns each item into a KIFileTask registered with KIFileTaskManager.
 * getInfoThread then posts message 1 every two seconds, and fileHandler rebinds EprogressAdapter,
 * which moves finished tasks into li_downover for EdownoverAdapter to show.
 */
package com.gallatia.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gallatia.adapter.FileProgressAdapter;
import com.gallatia.base.Zhuangtai;
import com.gallatia.file.service.ConnectionChangeReceiver;
import com.gallatia.file.service.KITransferLanToLocal;
import com.gallatia.router.KIServerServicesImpl;
import com.gallatia.router.services.KIRouterService;
import com.gallatia.router.services.KIServerServices;
import com.gallatia.sdk.KIFile;
import com.gallatia.sdk.KIFileItem;
import com.gallatia.sdk.KILocalFileItem;
import com.gallatia.sdk.KIRemoteFileItem;
import com.gallatia.sdk.KISMBFileItem;
import com.gallatia.sdk.fileTask.KIFileTask;
import com.gallatia.sdk.fileTask.KIFileTaskManager;
import com.gallatia.sdk.logutil.Log;
import com.gallatia.sdk.service.PlayFileService;
import com.gallatia.sdk.util.FILE_TYPE;
import com.gallatia.sdk.util.Mime_type;
import com.gallatia.utils.NetworkUtils;
import com.gallatia.utils.ProgressDialog;
import com.gallatia.view.MainActivity;
import com.gallatia.view.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import demo.playfile.util.FileItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jcifs.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileListFragment extends Fragment {
    /**
     * Most injected views are static fields, so each onCreateView overwrites them with the newest
     * inflated layout, and static code such as the handlers and adapters below acts on whichever
     * layout was injected last.
     */
    @ViewInject(R.id.ll_im_lixian)
    static LinearLayout im_lixian;
    @ViewInject(R.id.bt_lixian_start)
    Button bt_lixian_start;
    @ViewInject(R.id.et_lixian_url)
    static EditText et_lixian_url;
    @ViewInject(R.id.lv_wenjian)
    public static ListView lv_wenjian;
    @ViewInject(R.id.lv_wjcs)
    static ListView lv_wjcs;
    @ViewInject(R.id.lv_wjcs_downover)
    static ListView lv_wjcs_downover;
    @ViewInject(R.id.ll_wj_title)
    static LinearLayout ll_wj_title;
    @ViewInject(R.id.ll_wjcs_t)
    static LinearLayout ll_wjcs_t;
    @ViewInject(R.id.ll_lx_title)
    static LinearLayout ll_lx_title;
    @ViewInject(R.id.im_add)
    static ImageView im_add;
    @ViewInject(R.id.im_back)
    public static LinearLayout im_back;
    @ViewInject(R.id.fl_list)
    static FrameLayout fl_list;
    @ViewInject(R.id.rd_gx)
    public static RadioButton rd_gx;

    @ViewInject(R.id.rd_wjcs)
    static RadioButton rd_wjcs;
    @ViewInject(R.id.rg_wjcs)
    static RadioGroup rg_wjcs;
    @ViewInject(R.id.ll_wjcs)
    static LinearLayout ll_wjcs;
    @ViewInject(R.id.rd_downing)
    static RadioButton rd_downing;
    @ViewInject(R.id.rd_downover)
    static RadioButton rd_downover;
    @ViewInject(R.id.ll_wjcs_downover)
    static LinearLayout ll_wjcs_downover;
    @ViewInject(R.id.fuzhi_layout)
    public static RelativeLayout fuzhi_layout;
    @ViewInject(R.id.share_layout)
    public static RelativeLayout share_layout;
    @ViewInject(R.id.shanchu_layout)
    public static RelativeLayout shanchu_layout;
    @ViewInject(R.id.zhantie_layout)
    public static RelativeLayout zhantie_layout;
    @ViewInject(R.id.fl_fuzhi)
    public static LinearLayout fl_fuzhi;
    @ViewInject(R.id.rg_c)
    public static RadioGroup rg_c;
    static ConnectivityManager connectivityManager;
    static Context context;
    static boolean che;
    static ImageView im_pause;
    static ImageView im_stat;
    @ViewInject(R.id.im_wjcs_del)
    static ImageView im_wjcs_del;
    @ViewInject(R.id.im_wjcs_cancel)
    static ImageView im_wjcs_cancel;
    static Button bt_cancel;
    /**
     * True while the transfer list is in delete-selection mode. The header delete button sets it
     * and the header cancel button clears it, and EprogressAdapter.getView reads it to choose
     * between status rendering and delete icons for every row.
     */
    public static boolean WjcsDel = false;
    @ViewInject(R.id.rd_lixian)
    static RadioButton rd_lixian;
    @ViewInject(R.id.ll_wenjian_info)
    static LinearLayout ll_wenjian_info;
    @ViewInject(R.id.ll_wenjian_lixian)
    static LinearLayout ll_wenjian_lixian;
    @ViewInject(R.id.ll_wenjian_keepPathChange)
    static LinearLayout ll_wenjian_keepPathChange;
    static TextView tv_ftask_name;
    static TextView tv_ftask_progress;
    /**
     * Set to false by the copy, delete and cancel handlers, by the paste handler when it performs
     * the copy, and by each tab switch that completes.
     */
    public static boolean wjchoose = false;
    static String getlistpath;
    static String putlistpath;
    static List<String> list = new ArrayList<String>();
    static List<String> list2 = new ArrayList<String>();
    static List<String> keep_list = new ArrayList<String>();
    static List<String> nc_list = new ArrayList<String>();
    static BaseAdapter fileAdapter;
    /**
     * Same root that onCreateView gives the local file list.
     */
    public static final String memFilePathRoot = "/storage";
    static String memFileSdcardPathRoot;
    public static final String ki_bakup_path_suffix = "KI_Bakup/";
    public static final String externalStoragePath = Environment
            .getExternalStorageDirectory().getPath();
    public static final String App_path = "/storage/GALLATIA"
            + File.separator;
    /**
     * Because App_path already ends in a separator, this evaluates to "/storage/GALLATIA//tmp/".
     */
    public static final String App_tmp_path = App_path + "/tmp"
            + File.separator;
    static String fzurl;
    /**
     * Message code handled by handler, where it stops the progress dialog and shows the data-error
     * toast.
     */
    private static final int wenjian_getdate_null = 13;
    static Dialog dialog_share;
    static Dialog dialog2;
    static ProgressBar progress_wjlb;
    static ProgressDialog progressDialog;
    static boolean isSharePage = true;
    static SharedPreferences sp;
    public static boolean cb_gx;
    static CheckBox cb;
    @ViewInject(R.id.quxiao_layout)
    RelativeLayout quxiao_layout;
    @ViewInject(R.id.view_tihuan)
    static View view_tihuan;
    @ViewInject(R.id.rd_nc)
    RadioButton rd_nc;
    /**
     * Cleared in onActivityCreated whenever the network check passes.
     */
    public static List<String> sharedHistory = new ArrayList<String>();
    static List<String> memHistory = new ArrayList<String>();
    @ViewInject(R.id.lv_wjcs_lixian)
    static ListView lv_wjcs_lixian;
    @ViewInject(R.id.ll_wenjian_btwj)
    static LinearLayout ll_wenjian_btwj;
    @ViewInject(R.id.lv_lx_bt)
    static ListView lv_lx_bt;
    @ViewInject(R.id.im_wjlixian_btback)
    LinearLayout im_wjlixian_btback;
    @ViewInject(R.id.im_wjlixian_kpcback)
    LinearLayout im_wjlixian_kpcback;
    @ViewInject(R.id.im_wjlixian_back)
    LinearLayout im_wjlixian_back;
    @ViewInject(R.id.ll_wjcs_lixian)
    LinearLayout ll_wjcs_lixian;
    @ViewInject(R.id.lv_keepPath_choose)
    static ListView lv_keepPath_choose;
    @ViewInject(R.id.tv_morenKeepPath)
    static TextView tv_morenKeepPath;
    @ViewInject(R.id.bt_lx_bturl)
    static Button bt_lx_bturl;

    @ViewInject(R.id.bt_lx_del)
    static Button bt_lx_del;
    @ViewInject(R.id.bt_keepPath)
    static Button bt_keepPath;
    static Button bt_del;
    static Button bt_yincang;
    String back_path;
    String fist_path;
    String mSdcardPath;
    File currentFile;
    SharedPreferences share;
    int type_lixian = 0;

    public static int shareFieDepth = 0;
    static int memFileDepth = 0;
    static int memFileDepth_bt = 0;
    @ViewInject(R.id.swipe_ly)
    private static SwipeRefreshLayout swipe_ly;
    @ViewInject(R.id.swipe_ly_local)
    private static SwipeRefreshLayout swipe_ly_local;
    private static ConnectionChangeReceiver myReceiver;
    @ViewInject(R.id.local_wenjian)
    public ListView local_wenjian;
    @ViewInject(R.id.ll_swipely)
    LinearLayout ll_swipely;
    @ViewInject(R.id.ll_swipelocal)
    LinearLayout ll_swipelocal;
    static List<String> li_downover = new ArrayList<String>();
    String choosexieyi;

    /**
     * Emptied by handler message 5.
     */
    private static List<FileItem> fileItemList = new ArrayList<FileItem>();
    public static MyListener myListener;
    /**
     * Created on the first fileHandler message 1 and reused afterwards, with setData swapping in
     * the task list from KIFileTaskManager.
     */
    static EprogressAdapter epdapter;
    /**
     * Rebuilt each time the finished-transfers tab is chosen. It wraps the same li_downover list
     * object, so paths added later show once the list redraws.
     */
    static EdownoverAdapter downoveradapter;
    public static String sharedFilePathCur = null;
    public static List<KIFileTask> li_ki = new ArrayList<KIFileTask>();
    KIFileTask kiFileTask;
    static KIFileTask task2;
    static KITransferLanToLocal kitask = new KITransferLanToLocal();
    static boolean inited = false;
    static boolean flag = true;
    /**
     * Scratch fields that handler message 9 overwrites for each disk entry before building a
     * Zhuangtai from them.
     */
    static long total;
    static long free;
    static long used;
    static String de;
    static String filesystem;
    static String cipan;
    File root2;
    /**
     * Items picked by the copy button, waiting for paste. Null means no copy is pending, and an
     * empty list means copy was pressed with nothing selected. Paste, delete and cancel clear and
     * null it. Because it is static, a pending copy survives a switch to the other list tab and
     * can be pasted there.
     */
    public static List<KIFileItem> readyForCopy = null;
    static Bitmap bitmap = null;
    static boolean over = false;
    private KIFile kiFile = new KIFile();
    public static boolean isTaskIdle = true;
    public static boolean over_do = false;
    static boolean copy_down = false;
    static boolean lx_first = false;
    static boolean forceScan = false;
    /**
     * Records whether the pending copy came from the shared tab. Paste reads it to refuse a
     * shared-to-shared copy in remote mode. It is an instance field, unlike readyForCopy, so a new
     * fragment instance starts with false.
     */
    boolean copySrcRemote = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the hosting activity does not implement
        // MyListener. The listener is kept in a static field so the static handlers can call
        // showMessage.
        myListener = (MyListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wenjian_layout, container, false);
        // Injection has to run before any injected field is used, which includes everything
        // addListeners touches further down.
        ViewUtils.inject(this, view);
        context = getActivity();
        // The "path" preferences are cleared in shandler messages 19 and 20.
        sp = getActivity().getSharedPreferences("path", 0);
        sp_host = getActivity().getSharedPreferences("lan_session", 0);
        host = sp_host.getString("host", "");// 存放当前已连接host的信息
        // Read only here, so handler message 9 parses the disk list as it stood when this view was
        // created.
        cipan = sp_host.getString("cipan", "");
        ((Activity) context).getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 防止锁屏
        connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        wifimanage = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        // A single snapshot of the Wi-Fi connection, taken when the view is created.
        wifiinfo = wifimanage.getConnectionInfo();
        // In remote mode the saved tasks are loaded, and the refresher thread is started only when
        // at least one task exists and the thread is not yet alive. Starting a Thread a second
        // time would throw, which is why isAlive() is checked first.
        if (KIRouterService.isRemote()) {
            KIFileTaskManager.loadKIFileTasks();
            if (KIFileTaskManager.getAllTask().size() > 0
                    && KIRouterService.isRemote()
                    && getInfoThread.isAlive() == false) {
                getInfoThread.start();
            }
        }
        // When several mount lines match, the last one wins. When none match,
        // memFileSdcardPathRoot keeps its earlier value, which is null on first use.
        List<String> extPaths = getExtSDCardPath();
        for (String path : extPaths) {
            memFileSdcardPathRoot = path;
        }
        System.out.println("wenjian--onCreateView");
        addListeners();
        if (KIRouterService.isRemote() == false) {
            KIFileItem kiFileSmb = new KISMBFileItem("smb://"
                    + KIRouterService.getHost() + "/");
            FileProgressAdapter fileadpter = new FileProgressAdapter(context,
                    kiFileSmb);
            lv_wenjian.setAdapter(fileadpter);
        } else {
            KIFileItem kiFileRemote = new KIRemoteFileItem("/");
            FileProgressAdapter fileadpter = new FileProgressAdapter(context,
                    kiFileRemote);
            lv_wenjian.setAdapter(fileadpter);
        }
        KIFileItem kiFileLocal = new KILocalFileItem("/storage");
        FileProgressAdapter localFileAdapter = new FileProgressAdapter(context,
                kiFileLocal);
        local_wenjian.setAdapter(localFileAdapter);
        // The back button is shown here whatever the depth. Tab switches and back clicks later set
        // its visibility from hasParent().
        im_back.setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("wenjian--onCreate");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // NetworkUtils.isNetworkAvailable returns an int, and any non-zero value counts as
        // connected. Only then is PlayFileService started, which onDestroy stops.
        if (NetworkUtils.isNetworkAvailable(context) != 0) {
            sharedHistory.clear();
            isSharePage = true;
            Intent intent = new Intent(context, PlayFileService.class);
            context.startService(intent);
            System.out.println("wenjian--onActivityCreated");
        } else {
            NetworkUtils.toast(context, R.string.toast_data_error,
                    Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        System.out.println("wenjian--onStart()");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks that this fragment has resumed. Nothing in onPause clears it.
        wjR = true;
        System.out.println("wenjian--onResume()");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private static String intToIp(int i) {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "."
                + ((i >> 16) & 0xFF) + "." + ((i >> 24) & 0xFF);
    }

    /**
     * Runs the shell command "mount" and, for each output line containing "extSdCard", takes the
     * second space-separated token as the mount point, keeping it only if it is a directory. For
     * "/dev/block/vold/179:97 /storage/extSdCard vfat rw" it keeps "/storage/extSdCard". Any
     * exception ends the scan and returns the paths found so far, possibly none.
     */
    public List<String> getExtSDCardPath() {
        List<String> lResult = new ArrayList<String>();
        try {
            Runtime rt = Runtime.getRuntime();
            Process proc = rt.exec("mount");
            InputStream is = proc.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String line;
            while ((line = br.readLine()) != null) {
                if (line.contains("extSdCard")) {
                    String[] arr = line.split(" ");
                    String path = arr[1];
                    File file = new File(path);
                    if (file.isDirectory()) {
                        lResult.add(path);
                    }
                }
            }
            isr.close();
        } catch (Exception e) {
        }
        return lResult;
    }

    /**
     * Wires every click, check and refresh handler. Handlers that act on files go through
     * getCurrentFileListAdapter, so they work on whichever list tab is checked at the time of the
     * click.
     */
    private void addListeners() {
        // 添加
        im_add.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                LayoutInflater factory = LayoutInflater.from(context);
                final View views = factory.inflate(R.layout.dialog_add, null);
                final EditText et_add = (EditText) views
                        .findViewById(R.id.et_add);
                AlertDialog.Builder builder = new Builder(context);
                builder.setView(views);
                builder.setNegativeButton(R.string.wenjian_quxiao, null)
                        .setPositiveButton(R.string.dialog_queding,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        // An empty folder name is refused with a toast. Otherwise
                                        // the folder is made in the directory the current list
                                        // shows, and the list shows it.
                                        if (TextUtils.isEmpty(et_add.getText()
                                                .toString())) {
                                            NetworkUtils
                                                    .toast(context,
                                                            R.string.toast_null,
                                                            Toast.LENGTH_SHORT);
                                            return;
                                        }
                                        // The folder is created under the current list's
                                        // directory. The add button is hidden on the transfer tab,
                                        // where getCurrentFileListAdapter would return null.
                                        getCurrentFileListAdapter().getFile()
                                                .mkDirs(
                                                        et_add.getText()
                                                                .toString());
                                        getCurrentFileListAdapter().refresh();
                                    }
                                }).create().show();
                Log.writeLogInfo(context, MainActivity.tiyan, 0);
            }
        });
        // 下拉刷新列表
        swipe_ly.setOnRefreshListener(new OnRefreshListener() {

            // Refreshes the checked tab's adapter rather than a fixed list, then stops the spinner
            // as soon as refresh() returns.
            @Override
            public void onRefresh() {
                getCurrentFileListAdapter().refresh();
                swipe_ly.setRefreshing(false);
                Log.writeLogInfo(context, MainActivity.tiyan, 0);
            }
        });
        // 下拉刷新本地列表
        swipe_ly_local.setOnRefreshListener(new OnRefreshListener() {

            @Override
            public void onRefresh() {
                getCurrentFileListAdapter().refresh();
                swipe_ly_local.setRefreshing(false);
                Log.writeLogInfo(context, MainActivity.tiyan, 0);
            }
        });

        // 判断点击的是文件传输还是查看文件(本地和共享)
        rg_c.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            // Three tabs are handled: rd_gx shows the shared list, rd_nc shows the local list, and
            // rd_wjcs shows the transfer panel. When this runs, the checked id is already the new
            // one, so getCurrentFileListAdapter returns the list being switched to.
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rd_gx:
                        ll_swipelocal.setVisibility(View.GONE);
                        ll_swipely.setVisibility(View.VISIBLE);
                        lv_wenjian.setVisibility(View.VISIBLE);
                        local_wenjian.setVisibility(View.GONE);
                        fl_list.setVisibility(View.VISIBLE);
                        ll_wjcs.setVisibility(View.GONE);
                        ll_wj_title.setVisibility(View.VISIBLE);
                        ll_wjcs_t.setVisibility(View.GONE);
                        ll_lx_title.setVisibility(View.GONE);
                        im_add.setVisibility(View.VISIBLE);
                        view_tihuan.setVisibility(View.GONE);
                        // notifyDataSetChanged redraws the list that was hidden, and the back
                        // button follows that list's own depth.
                        FileProgressAdapter gxadapter = (FileProgressAdapter) lv_wenjian
                                .getAdapter();
                        gxadapter.notifyDataSetChanged();
                        if (gxadapter.hasParent() == false) {
                            im_back.setVisibility(View.GONE);
                        } else {
                            im_back.setVisibility(View.VISIBLE);
                        }
                        // A copy pressed with nothing selected is discarded on a tab switch, along
                        // with checkbox and long-click modes. A non-empty pending copy keeps the
                        // paste bar, which is how items are pasted into the other tab's list.
                        if (readyForCopy != null) {
                            if (readyForCopy.isEmpty() == true) {
                                fl_fuzhi.setVisibility(View.GONE);
                                myListener.showMessage(2);
                                getCurrentFileListAdapter().clearSelectedList();
                                getCurrentFileListAdapter().setChechBoxMode(
                                        false);
                                getCurrentFileListAdapter().setLongClick(false);
                                getCurrentFileListAdapter().refresh();

                            }
                        }

                        wjchoose = false;
                        Log.writeLogInfo(context, MainActivity.tiyan, 0);
                        break;
                    case R.id.rd_nc:
                        ll_swipelocal.setVisibility(View.VISIBLE);
                        ll_swipely.setVisibility(View.GONE);
                        lv_wenjian.setVisibility(View.GONE);
                        local_wenjian.setVisibility(View.VISIBLE);
                        fl_list.setVisibility(View.VISIBLE);
                        ll_wjcs.setVisibility(View.GONE);
                        ll_wj_title.setVisibility(View.VISIBLE);
                        ll_wjcs_t.setVisibility(View.GONE);
                        ll_lx_title.setVisibility(View.GONE);
                        im_add.setVisibility(View.VISIBLE);
                        view_tihuan.setVisibility(View.GONE);
                        FileProgressAdapter adapter = (FileProgressAdapter) local_wenjian
                                .getAdapter();
                        adapter.notifyDataSetChanged();
                        if (adapter.hasParent() == false) {
                            im_back.setVisibility(View.GONE);
                        } else {
                            im_back.setVisibility(View.VISIBLE);
                        }
                        if (readyForCopy != null) {
                            if (readyForCopy.isEmpty() == true) {
                                fl_fuzhi.setVisibility(View.GONE);
                                myListener.showMessage(2);
                                getCurrentFileListAdapter().clearSelectedList();
                                getCurrentFileListAdapter().setChechBoxMode(
                                        false);
                                getCurrentFileListAdapter().setLongClick(false);
                                getCurrentFileListAdapter().refresh();

                            }
                        }
                        wjchoose = false;
                        Log.writeLogInfo(context, MainActivity.tiyan, 0);
                        break;

                    case R.id.rd_wjcs:
                        // The transfer panel needs a connection. Without one only a toast is
                        // shown, and the panels stay as they were even though the radio button
                        // changed.
                        if (NetworkUtils.isNetworkAvailable(context) != 0) {
                            // Checking rd_downing fires the rg_wjcs listener, which sets the
                            // header delete button for the current mode.
                            rd_downing.setChecked(true);
                            if (!KIRouterService.isRemote()) {
                                im_wjcs_del.setVisibility(View.INVISIBLE);

                            }
                            ll_wj_title.setVisibility(View.GONE);
                            ll_wjcs_t.setVisibility(View.VISIBLE);
                            ll_lx_title.setVisibility(View.GONE);
                            fl_list.setVisibility(View.GONE);
                            ll_wjcs.setVisibility(View.VISIBLE);
                            im_add.setVisibility(View.GONE);
                            view_tihuan.setVisibility(View.VISIBLE);
                            if (readyForCopy != null) {
                                if (readyForCopy.isEmpty() == true) {
                                    fl_fuzhi.setVisibility(View.GONE);
                                    myListener.showMessage(2);
                                }
                            }
                            wjchoose = false;
                            Log.writeLogInfo(context, MainActivity.tiyan, 0);
                        } else {
                            NetworkUtils.toast(context,
                                    R.string.toast_data_error,
                                    Toast.LENGTH_SHORT);
                        }
                        break;

                    default:
                        break;
                }
            }
        });
        rg_wjcs.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rd_downing:
                        if (!KIRouterService.isRemote()) {
                            im_wjcs_del.setVisibility(View.INVISIBLE);
                        } else {
                            im_wjcs_del.setVisibility(View.VISIBLE);
                        }
                        ll_wjcs.setVisibility(View.VISIBLE);
                        ll_wjcs_downover.setVisibility(View.GONE);
                        ll_wjcs_lixian.setVisibility(View.GONE);
                        Log.writeLogInfo(context, MainActivity.tiyan, 0);
                        break;
                    // The finished tab hides the header delete and cancel buttons and binds a
                    // fresh adapter over li_downover.
                    case R.id.rd_downover:
                        im_wjcs_del.setVisibility(View.INVISIBLE);
                        im_wjcs_cancel.setVisibility(View.GONE);
                        ll_wjcs.setVisibility(View.GONE);
                        ll_wjcs_lixian.setVisibility(View.GONE);
                        ll_wjcs_downover.setVisibility(View.VISIBLE);
                        downoveradapter = new EdownoverAdapter(context,
                                li_downover);
                        lv_wjcs_downover.setAdapter(downoveradapter);
                        Log.writeLogInfo(context, MainActivity.tiyan, 0);
                        break;
                    default:
                        break;
                }
            }
        });

        // Steps the visible list up one directory and then shows or hides the back button from the
        // new depth. Nothing happens on the transfer tab.
        im_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rg_c.getCheckedRadioButtonId() == R.id.rd_nc) {
                    FileProgressAdapter adapter = (FileProgressAdapter) local_wenjian
                            .getAdapter();
                    adapter.backParent();
                    if (adapter.hasParent() == false) {
                        im_back.setVisibility(View.GONE);
                    } else {
                        im_back.setVisibility(View.VISIBLE);
                    }
                } else if (rg_c.getCheckedRadioButtonId() == R.id.rd_gx) {
                    FileProgressAdapter adapter = (FileProgressAdapter) lv_wenjian
                            .getAdapter();
                    adapter.backParent();
                    if (adapter.hasParent() == false) {
                        im_back.setVisibility(View.GONE);
                    } else {
                        im_back.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // 复制
        fuzhi_layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                readyForCopy = new ArrayList<KIFileItem>();
                readyForCopy = getCurrentFileListAdapter().getSelectedItem();
                getCurrentFileListAdapter().setChechBoxMode(false);
                getCurrentFileListAdapter().setLongClick(false);
                // A non-empty selection swaps the copy and delete buttons for the paste button. An
                // empty one gets the same teardown as cancel.
                if (readyForCopy.isEmpty() == false) {
                    zhantie_layout.setVisibility(View.VISIBLE);
                    shanchu_layout.setVisibility(View.GONE);
                    fuzhi_layout.setVisibility(View.GONE);
                } else {
                    getCurrentFileListAdapter().clearSelectedList();
                    myListener.showMessage(2);
                    fl_fuzhi.setVisibility(View.GONE);
                    cb_gx = false;
                }
                // The source tab is recorded here so paste can spot a shared-to-shared copy.
                if (rg_c.getCheckedRadioButtonId() == R.id.rd_gx) {
                    copySrcRemote = true;
                } else if (rg_c.getCheckedRadioButtonId() == R.id.rd_nc) {
                    copySrcRemote = false;
                }
                wjchoose = false;
                Log.writeLogInfo(context, MainActivity.tiyan, 0);
            }
        });
        // 粘贴
        zhantie_layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // In remote mode, pasting into the shared tab from a shared source is refused with
                // a toast. readyForCopy is kept, so the user can still switch to the local tab and
                // paste there.
                if (KIRouterService.isRemote()
                        && rg_c.getCheckedRadioButtonId() == R.id.rd_gx
                        && copySrcRemote) {
                    NetworkUtils.toast2(context, "远程共享之间无法复制",
                            Toast.LENGTH_SHORT);

                } else {
                    KIFileItem curFile = getCurrentFileListAdapter().getFile();
                    // A local destination must be writable according to java.io.File.canWrite. If
                    // not, paste stops with a toast and the pending copy is kept.
                    if (rg_c.getCheckedRadioButtonId() == R.id.rd_nc
                            && new File(curFile.getPath()).canWrite() == false) {
                        NetworkUtils.toast2(context, "手机内存没有权限",
                                Toast.LENGTH_SHORT);
                        return;
                    }

                    NetworkUtils.startProgressDialog(R.string.progress_jiazai,
                            context);
                    // Each item becomes a task copying into the current directory. Message 1 per
                    // item rebinds the transfer list so the new task shows without waiting for the
                    // refresher.
                    for (KIFileItem kiCopyTo : readyForCopy) {
                        KIFileTask copyTask = kiCopyTo.copyTo(curFile);
                        KIFileTaskManager.addKIFileTask(copyTask);
                        Message message = fileHandler.obtainMessage(1, null);
                        fileHandler.sendMessage(message);
                    }

                    // Starts the two-second refresher the first time any copy is queued.
                    if (getInfoThread.isAlive() == false) {
                        getInfoThread.start();
                    }
                    // Ends selection mode and drops the pending copy. Later pastes need a new
                    // copy.
                    getCurrentFileListAdapter().clearSelectedList();
                    getCurrentFileListAdapter().setChechBoxMode(false);
                    getCurrentFileListAdapter().refresh();
                    getCurrentFileListAdapter().setLongClick(false);
                    if (readyForCopy != null) {
                        readyForCopy.clear();
                        readyForCopy = null;
                    }
                    myListener.showMessage(2);
                    fl_fuzhi.setVisibility(View.GONE);
                    cb_gx = false;

                    wjchoose = false;
                    Log.writeLogInfo(context, MainActivity.tiyan, 0);
                    // Stops the dialog started before the loop. Both run inside this click, so it
                    // covers only queuing the tasks, not the copies themselves.
                    NetworkUtils.stopProgressDialog();
                }

            }
        });
        // 删除
        shanchu_layout.setOnClickListener(new OnClickListener() {
            // Each selected item is deleted through its own path. A pending copy is dropped too,
            // so paste cannot refer to deleted items.
            @Override
            public void onClick(View v) {
                NetworkUtils.toast(context, R.string.toast_deleteing,
                        Toast.LENGTH_SHORT);
                FileProgressAdapter adapter = getCurrentFileListAdapter();
                List<KIFileItem> li = adapter.getSelectedItem();
                for (KIFileItem kifile : li) {
                    kifile.delete(kifile.getPath());
                }
                adapter.clearSelectedList();
                adapter.setLongClick(false);
                getCurrentFileListAdapter().refresh();
                if (readyForCopy != null) {
                    readyForCopy.clear();
                    readyForCopy = null;
                }
                myListener.showMessage(2);
                fl_fuzhi.setVisibility(View.GONE);
                getCurrentFileListAdapter().notifyDataSetChanged();
                wjchoose = false;
                Log.writeLogInfo(context, MainActivity.tiyan, 0);
            }
        });
        // 分享
        share_layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // 取消
        quxiao_layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getCurrentFileListAdapter().clearSelectedList();
                getCurrentFileListAdapter().setChechBoxMode(false);
                getCurrentFileListAdapter().setLongClick(false);
                getCurrentFileListAdapter().refresh();
                myListener.showMessage(2);
                fl_fuzhi.setVisibility(View.GONE);
                cb_gx = false;
                if (readyForCopy != null) {
                    readyForCopy.clear();
                    readyForCopy = null;
                }
                wjchoose = false;
            }
        });

    }

    /**
     * Returns the local adapter for rd_nc and the shared adapter for rd_gx. On the transfer tab it
     * returns null, so callers must run only while a list tab is checked.
     */
    private FileProgressAdapter getCurrentFileListAdapter() {
        FileProgressAdapter adapter = null;

        if (rg_c.getCheckedRadioButtonId() == R.id.rd_nc) {
            adapter = (FileProgressAdapter) local_wenjian.getAdapter();
        } else if (rg_c.getCheckedRadioButtonId() == R.id.rd_gx) {
            adapter = (FileProgressAdapter) lv_wenjian.getAdapter();
        }
        return adapter;
    }

    /**
     * Stops the service that onActivityCreated may have started. If it was never started,
     * stopService has nothing to stop.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Intent intent = new Intent(context, PlayFileService.class);
        context.stopService(intent);
    }

    // 在共享列表中打开指定目录，其父目录为根目录
    public static void showSharedFiles(String string) {
        if (KIRouterService.isRemote()) {
            KIFileItem root = new KIRemoteFileItem("/");
            KIFileItem kiFileRemote = new KIRemoteFileItem(string);
            kiFileRemote.setParent(root);
            Message message = fileHandler.obtainMessage(2, kiFileRemote);
            fileHandler.sendMessage(message);
        } else {
            KIFileItem rootSmb = new KISMBFileItem("smb://"
                    + KIRouterService.getHost() + "/");
            KIFileItem kiFileSmb = new KISMBFileItem(string);
            kiFileSmb.setParent(rootSmb);
            Message message = fileHandler.obtainMessage(2, kiFileSmb);
            fileHandler.sendMessage(message);
        }
    }

    /**
     * Renders the transfer tasks. getView also retires finished tasks, moving their paths into
     * li_downover and removing them from the task list, so redraws change the data. It also
     * rewires the header delete and cancel buttons on each call.
     */
    static class EprogressAdapter extends BaseAdapter {
        List<KIFileTask> li;
        Context cit;

        public EprogressAdapter(Context ct, List<KIFileTask> list_kifileTask) {
            super();
            li = list_kifileTask;
            cit = ct;
        }

        /**
         * Only the reference is swapped. fileHandler calls setAdapter right after, and that makes
         * the list redraw.
         */
        public void setData(List<KIFileTask> li) {
            this.li = li;
        }

        @Override
        public int getCount() {
            return li.size();
        }

        @Override
        public Object getItem(int position) {
            return li.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            final ViewGroup parent) {
            // Rows are recycled through a ViewHolder kept in the view's tag, so findViewById runs
            // once per inflated row.
            final ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(cit, R.layout.lv_wjcs, null);
                holder = new ViewHolder();
                holder.tv_ftask_name = (TextView) convertView
                        .findViewById(R.id.tv_wjcs_name);
                holder.tv_ftask_progress = (TextView) convertView
                        .findViewById(R.id.tv_wjcs_progress);
                holder.tv_wjcs_tishi = (TextView) convertView
                        .findViewById(R.id.tv_wjcs_tishi);
                holder.im_pause = (ImageView) convertView
                        .findViewById(R.id.im_wjcs_change);
                holder.im_wjcs_del = (ImageView) convertView
                        .findViewById(R.id.im_wjcs_del);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (li != null && li.size() > 0) {
                String name = li.get(position).getName();
                int status = li.get(position).getStatus();
                boolean isDircopy = li.get(position).isDirCopy;
                // Shortens the task name for display. "/mnt/a/photos/" loses its last slash and
                // becomes "photos". A name over 20 characters, such as
                // "very_long_document_name.txt" (27), becomes "......" plus its last 10
                // characters, "t_name.txt".
                if (name.endsWith("/")) {
                    name = name.substring(0, name.lastIndexOf("/"));
                }
                name = name.substring(name.lastIndexOf("/") + 1, name.length());
                if (name.length() > 20) {
                    name = "......"
                            + name.substring(name.length() - 10, name.length());
                }

                holder.tv_ftask_name.setText(name);
                // Directory copies get the folder icon. Files get an icon chosen from the MIME
                // type of the shortened name.
                if (isDircopy == true) {
                    holder.im_pause.setBackgroundResource(R.drawable.ic_wenjian);
                } else {
                    FILE_TYPE f_type = Mime_type.get_file_type(name);
                    if (f_type == FILE_TYPE.IMG_FILE) {
                        holder.im_pause.setBackgroundResource(R.drawable.ic_pic);
                    } else if (f_type == FILE_TYPE.TEXT_FILE) {
                        holder.im_pause.setBackgroundResource(R.drawable.ic_txt);
                    } else if (f_type == FILE_TYPE.AUDIO_FILE) {
                        holder.im_pause
                                .setBackgroundResource(R.drawable.ic_music);
                    } else if (f_type == FILE_TYPE.MEDIA_FILE) {
                        holder.im_pause
                                .setBackgroundResource(R.drawable.ic_video);
                    } else {
                        holder.im_pause.setBackgroundResource(R.drawable.ic_weizhi);
                    }
                }

                // In LAN mode rows are driven by progress alone, and a directory copy with status
                // 4 counts as 100. A row at 100 records its finished path and is removed from
                // KIFileTaskManager by position. The code returns here, so the status and
                // delete-mode logic below runs only in remote mode.
                if (!KIRouterService.isRemote()) {
                    int progress = li.get(position).getProgress();
                    if (li.get(position).isDirCopy()) {
                        if (li.get(position).getStatus() == 4) {
                            progress = 100;
                        }

                    }
                    switch (progress) {
                        case 100:
                            holder.tv_wjcs_tishi.setText(R.string.wenjian_wancheng);
                            holder.tv_ftask_progress.setText("100%");
                            // Type 0 records the destination path and type 2 records the source
                            // path. Any other type is removed without being recorded.
                            if (li.get(position).getType() == 0) {
                                li_downover
                                        .add(li.get(position).getDestPath()
                                                + "/" + li.get(position).getName());
                            } else if (li.get(position).getType() == 2) {
                                li_downover
                                        .add(li.get(position).getSrcPath() + "/"
                                                + li.get(position).getName());
                            }
                            KIFileTaskManager.delKIFileTask(position);
                            notifyDataSetChanged();
                            break;
                        default:
                            holder.tv_wjcs_tishi
                                    .setText(R.string.progress_copying);
                            // Directory copies show "copying" with no percentage. Files show their
                            // current percentage.
                            if (li.get(position).isDirCopy()) {
                                holder.tv_ftask_progress.setVisibility(View.GONE);
                            } else {
                                holder.tv_ftask_progress
                                        .setVisibility(View.VISIBLE);
                                holder.tv_ftask_progress.setText(li.get(position)
                                        .getProgress() + "%");
                            }
                            break;
                    }
                    return convertView;
                }
                // Remote mode status codes: -2 and 2 show paused, -1 and 0 show waiting, 1 shows
                // copying with a percentage, 4 shows done, 6 shows only the delete icon, and any
                // other value shows the fetching-data text.
                if (!WjcsDel) {
                    // Every row render also resets the shared header buttons, so they reflect
                    // WjcsDel after any redraw.
                    im_wjcs_del.setVisibility(View.VISIBLE);
                    im_wjcs_cancel.setVisibility(View.GONE);
                    switch (status) {

                        case -2:
                        case 2:
                            holder.tv_wjcs_tishi
                                    .setText(R.string.wenjian_pause);
                            holder.im_wjcs_del.setImageResource(R.drawable.stat);
                            break;
                        case -1:
                        case 0:
                            holder.tv_wjcs_tishi
                                    .setText(R.string.wenjian_waiting);
                            holder.im_wjcs_del.setImageResource(R.drawable.pause);
                            break;
                        case 1:
                            holder.tv_wjcs_tishi
                                    .setText(R.string.wenjian_copying);
                            holder.im_wjcs_del.setImageResource(R.drawable.pause);
                            int progress = li.get(position).getProgress();
                            holder.tv_ftask_progress.setText(progress + "%");
                            break;
                        case 3:
                            holder.tv_wjcs_tishi
                                    .setText(R.string.wenjian_waiting);
                            holder.im_wjcs_del.setImageResource(R.drawable.pause);
                            // 重试次数未超过5次时重新开始，否则暂停
                            if (KIFileTask.getRetryCount() > 0
                                    && KIFileTask.getRetryCount() <= 5) {
                                li.get(position).start();
                            } else if (KIFileTask.getRetryCount() > 5) {
                                li.get(position).pause();
                            }
                            break;
                        case 4:
                            holder.tv_wjcs_tishi.setText(R.string.toast_copy);
                            holder.tv_ftask_progress.setText("100%");
                            holder.im_wjcs_del.setImageResource(R.drawable.wj_over);
                            holder.tv_ftask_progress.setText("100%");
                            // A finished task's path is added to li_downover and the task is
                            // removed from li. li is the list passed to setData, that is, what
                            // KIFileTaskManager.getAllTask() returned.
                            li_downover.add(li.get(position).getDestPath()
                                    + "/" + li.get(position).getName());
                            li.remove(position);
                            notifyDataSetChanged();
                            break;
                        case 6:
                            holder.im_wjcs_del.setImageResource(R.drawable.del);
                            break;
                        default:
                            holder.tv_wjcs_tishi
                                    .setText(R.string.progress_getdata);
                            holder.im_wjcs_del.setImageResource(R.drawable.pause);
                            break;

                    }
                } else {
                    im_wjcs_cancel.setVisibility(View.VISIBLE);
                    im_wjcs_del.setVisibility(View.GONE);

                    holder.im_wjcs_del.setImageResource(R.drawable.del);

                }
                // A fresh item-click listener replaces the previous one on each getView call. A
                // tap on a finished task (status 4) toggles the name view's selected state, and a
                // tap on any other task clears it.
                lv_wjcs.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        ListView lv = (ListView) parent;
                        EprogressAdapter adapter = (EprogressAdapter) lv
                                .getAdapter();
                        int statustap = li.get(position).getStatus();
                        if (statustap == 4) {
                            if (holder.tv_ftask_name.isSelected()) {

                                holder.tv_ftask_name.setSelected(false);
                                adapter.notifyDataSetChanged();
                            } else {
                                holder.tv_ftask_name.setSelected(true);
                                adapter.notifyDataSetChanged();
                            }

                        } else {
                            holder.tv_ftask_name.setSelected(false);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
                // The header delete and cancel buttons are wired only while the in-progress tab is
                // checked. Delete enters WjcsDel mode, cancel leaves it, and both redraw so every
                // row switches icons.
                if (rg_wjcs.getCheckedRadioButtonId() == R.id.rd_downing) {
                    // 进入删除选择模式
                    im_wjcs_del.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            WjcsDel = true;
                            holder.im_wjcs_del.setImageResource(R.drawable.del);
                            im_wjcs_cancel.setVisibility(View.VISIBLE);
                            im_wjcs_del.setVisibility(View.GONE);
                            notifyDataSetChanged();
                        }
                    });
                    im_wjcs_cancel.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ImageView img = (ImageView) v;
                            img.setImageResource(R.drawable.del);
                            WjcsDel = false;
                            im_wjcs_cancel.setVisibility(View.GONE);
                            im_wjcs_del.setVisibility(View.VISIBLE);
                            ll_wj_title.setVisibility(View.VISIBLE);
                            notifyDataSetChanged();
                        }
                    });
                }
            }
            return convertView;
        }
    }

    /**
     * Per-row view cache for EprogressAdapter, stored in each row's tag.
     */
    public static class ViewHolder {
        public TextView tv_ftask_name;
        public TextView tv_ftask_progress;
        public TextView tv_wjcs_tishi;
        public ImageView im_wjcs_del;
        public ImageView im_pause;
        public TextView textView;

    }

    /**
     * Lists the recorded paths of finished transfers by file name. Each row shows the fixed
     * download-over text and an icon chosen from the path's MIME type.
     */
    static class EdownoverAdapter extends BaseAdapter {
        List<String> li_downover;
        Context cit;
        String downloadname;

        public EdownoverAdapter(Context ct, List<String> li_downover) {
            super();
            this.li_downover = li_downover;
            cit = ct;
        }

        @Override
        public int getCount() {
            return li_downover.size();
        }

        @Override
        public Object getItem(int position) {
            return li_downover.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            final ViewGroup parent) {
            if (convertView == null) {
                // Inflates with the fragment's static context instead of cit, and keeps no holder.
                convertView = View.inflate(context, R.layout.lv_wjcs, null);
            }
            if (li_downover != null && li_downover.size() > 0) {
                // The found views go into the fragment's static fields, so each call overwrites
                // them with the row being drawn.
                tv_ftask_name = (TextView) convertView
                        .findViewById(R.id.tv_wjcs_name);

                TextView tv_wjcs_tishi = (TextView) convertView
                        .findViewById(R.id.tv_wjcs_tishi);
                im_pause = (ImageView) convertView
                        .findViewById(R.id.im_wjcs_change);
                // Keeps the text after the last slash. "/storage/x/song.mp3" shows as "song.mp3",
                // while the icon type is taken from the full path.
                downloadname = li_downover.get(position).substring(
                        li_downover.get(position).lastIndexOf("/") + 1,
                        li_downover.get(position).length());
                tv_ftask_name.setText(downloadname);
                tv_wjcs_tishi.setText(R.string.wenjian_downloadOver);
                FILE_TYPE f_type = Mime_type.get_file_type(li_downover
                        .get(position));
                if (f_type == FILE_TYPE.IMG_FILE) {
                    im_pause.setBackgroundResource(R.drawable.ic_pic);
                } else if (f_type == FILE_TYPE.TEXT_FILE) {
                    im_pause.setBackgroundResource(R.drawable.ic_txt);
                } else if (f_type == FILE_TYPE.AUDIO_FILE) {
                    im_pause.setBackgroundResource(R.drawable.ic_music);
                } else if (f_type == FILE_TYPE.MEDIA_FILE) {
                    im_pause.setBackgroundResource(R.drawable.ic_video);
                } else {
                    im_pause.setBackgroundResource(R.drawable.ic_weizhi);
                }

                // Tapping a row toggles that row view's selected state.
                lv_wjcs_downover
                        .setOnItemClickListener(new OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent,
                                                    View view, int position, long id) {
                                ListView lv = (ListView) parent;
                                EdownoverAdapter adapter = (EdownoverAdapter) lv
                                        .getAdapter();
                                if (view.isSelected() == false) {
                                    view.setSelected(true);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    view.setSelected(false);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });
            }
            return convertView;
        }
    }

    public static class ViewHolderCd {
        public ImageView im;
        public TextView tv_time;
        public LinearLayout rl_gx;
        public LinearLayout ll_select;
        public CheckBox cb;
    }

    /**
     * Rebuilt by handler message 9 from the JSON kept in cipan, with one Zhuangtai per disk entry.
     */
    public static List<Zhuangtai> li_cipan = new ArrayList<Zhuangtai>();

    static KIServerServices kiServer = new KIServerServicesImpl();
    public static boolean wjR = false;

    private static ExecutorService executorService = Executors
            .newFixedThreadPool(5);

    /**
     * Maps message codes to UI reactions: 1, 3 and 13 stop the progress dialog (13 also shows an
     * error toast), 5 empties fileItemList, 6 and 7 show toasts, 9 and 10 load or fail the keep
     * path, and 11 and 12 report the result of setting it. Any other code is ignored.
     */
    private static Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    NetworkUtils.stopProgressDialog();
                    break;
                case 3:
                    NetworkUtils.stopProgressDialog();
                    break;
                case 5:
                    if (!fileItemList.isEmpty()) {
                        fileItemList.clear();
                    }

                    break;
                case 6:
                    NetworkUtils.toast(context, R.string.toast_luyou_notonline,
                            Toast.LENGTH_SHORT);
                    break;
                case 7:
                    NetworkUtils.toast(context,
                            R.string.toast_wj_cannotfindfile, Toast.LENGTH_SHORT);
                    break;
                case 9:
                    NetworkUtils.stopProgressDialog();
                    JSONObject getLxPath = (JSONObject) msg.obj;
                    // The reply must carry "result" with an inner "path" to show. Without "result"
                    // the placeholder string is shown, and a malformed result only prints a stack
                    // trace.
                    if (getLxPath.has("result")) {
                        try {
                            JSONObject result_path = getLxPath
                                    .getJSONObject("result");
                            String lx_path = result_path.getString("path");
                            tv_morenKeepPath.setText(lx_path);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        tv_morenKeepPath.setText(R.string.get_notpath);
                    }
                    // cipan must be a JSON array of objects, each with total, free, used, dev and
                    // filesystem. For example,
                    // [{"dev":"sda1","filesystem":"ext4","total":100,"free":40,"used":60}] yields
                    // one Zhuangtai. The list is cleared first, so a parse error partway through
                    // leaves only the entries read before it.
                    if(cipan!=null&&!cipan.equals("")){
                        li_cipan.clear();

                        try {
                            JSONArray jo = new JSONArray(cipan);
                            for (int i = 0; i < jo.length(); i++) {
                                JSONObject dev = (JSONObject) jo.get(i);
                                total = dev.getLong("total");
                                free = dev.getLong("free");
                                used = dev.getLong("used");
                                de = dev.getString("dev");
                                filesystem = dev.getString("filesystem");
                                Zhuangtai zt = new Zhuangtai(de, total, free, used, filesystem);
                                li_cipan.add(zt);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }


                    break;
                case 10:
                    NetworkUtils.stopProgressDialog();
                    NetworkUtils.toast(context, R.string.toast_data_error, Toast.LENGTH_SHORT);
                    tv_morenKeepPath.setText(R.string.get_notpath);
                    break;
                case 11:
                    NetworkUtils.stopProgressDialog();
                    JSONObject setLxPath = (JSONObject) msg.obj;
                    try {
                        // Only a result of 101 closes the keep-path editor, shows the info panel
                        // and ends selection mode. Other values change nothing, and a missing or
                        // non-integer result only prints a stack trace.
                        int link = setLxPath.getInt("result");
                        if (link == 101) {
                            NetworkUtils.toast(context, R.string.toast_setPath,
                                    Toast.LENGTH_SHORT);
                            ll_wenjian_keepPathChange.setVisibility(View.GONE);
                            ll_wenjian_info.setVisibility(View.VISIBLE);
                            bt_keepPath.setVisibility(View.GONE);
                            myListener.showMessage(2);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                case 12:
                    NetworkUtils.stopProgressDialog();
                    NetworkUtils.toast(context, R.string.toast_setPath_error,
                            Toast.LENGTH_SHORT);
                    break;
                case wenjian_getdate_null:
                    NetworkUtils.stopProgressDialog();
                    NetworkUtils.toast(context, R.string.toast_data_error,
                            Toast.LENGTH_SHORT);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Message 1 rebinds the transfer list to the manager's current tasks. Message 2 replaces the
     * shared list's adapter with one rooted at the given item, and is skipped while context is
     * null.
     */
    private static Handler fileHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (epdapter == null) {
                        epdapter = new EprogressAdapter(context,
                                KIFileTaskManager.getAllTask());
                    } else {
                        epdapter.setData(KIFileTaskManager.getAllTask());
                    }
                    // Setting the adapter again makes the list redraw every row, which runs the
                    // task-retiring logic in EprogressAdapter.getView every two seconds.
                    lv_wjcs.setAdapter(epdapter);
                    break;
                case 2:
                    KIFileItem kiFileItem = (KIFileItem) msg.obj;
                    if (context != null) {
                        FileProgressAdapter adapter = new FileProgressAdapter(
                                context, kiFileItem);
                        lv_wenjian.setAdapter(adapter);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    // 每2秒刷新一次传输任务列表
    private static Runnable taskListRefresher = new Runnable() {

        @Override
        public void run() {
            // The loop never exits. An interrupt only prints a stack trace and the loop carries
            // on, so the thread lasts as long as the process.
            while (true) {
                Message message = fileHandler.obtainMessage(1);
                fileHandler.sendMessage(message);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
    };
    /**
     * A Java thread can be started only once, so every caller checks isAlive() before start().
     * Because taskListRefresher never leaves its loop, isAlive() is false only before the first start.
     * After that, the same thread serves every later instance of this fragment in the process.
     */
    public static Thread getInfoThread = new Thread(taskListRefresher);

    static int network;
    static WifiManager wifimanage;
    static WifiInfo wifiinfo;
    static String host;
    static android.app.ProgressDialog dialog = null;

    static SharedPreferences sp_host;
    static String banbenhao;

    /**
     * Public handler whose codes toggle panels and show toasts. 4 shows the copy toast and empties
     * list, 10 opens the transfer tab's lixian panel, 13 fills the URL field, and 19 and 20 tear
     * down sharing and clear the "path" preferences, list and list2.
     */
    public static Handler shandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 4:
                    list.clear();
                    NetworkUtils.toast(context, R.string.toast_copy,
                            Toast.LENGTH_SHORT);
                    break;
                case 5:
                    NetworkUtils.toast(context, R.string.toast_delete,
                            Toast.LENGTH_SHORT);
                    break;
                case 6:
                    String info = msg.obj.toString();
                    NetworkUtils.toast2(context,
                            context.getString(R.string.toast_deleteing) + info,
                            Toast.LENGTH_SHORT);
                    break;
                case 10:
                    ll_wenjian_lixian.setVisibility(View.GONE);
                    ll_wenjian_info.setVisibility(View.VISIBLE);
                    ll_wj_title.setVisibility(View.GONE);
                    ll_wjcs_t.setVisibility(View.VISIBLE);
                    fl_list.setVisibility(View.GONE);
                    ll_wjcs.setVisibility(View.VISIBLE);
                    im_add.setVisibility(View.GONE);
                    rd_wjcs.setChecked(true);
                    im_wjcs_del.setVisibility(View.VISIBLE);
                    // Runs after rd_wjcs.setChecked, whose rg_c listener may fire and show ll_wjcs
                    // again, so it is hidden here afterwards.
                    ll_wjcs.setVisibility(View.GONE);
                    ll_wjcs_downover.setVisibility(View.GONE);
                    ll_wenjian_lixian.setVisibility(View.VISIBLE);
                    rd_lixian.setChecked(true);
                    NetworkUtils.stopProgressDialog();
                    break;
                case 11:
                    NetworkUtils.stopProgressDialog();
                    NetworkUtils.toast(context, R.string.toast_wj_addlxerror,
                            Toast.LENGTH_SHORT);
                    break;
                case 13:
                    String m_btpath = msg.obj.toString();
                    ll_wenjian_btwj.setVisibility(View.GONE);
                    ll_wenjian_info.setVisibility(View.GONE);
                    ll_wenjian_lixian.setVisibility(View.VISIBLE);
                    // The path is Base64-encoded from its default-charset bytes before it goes
                    // into the URL field. For example, "a" becomes "YQ==".
                    String base64String = Base64.encode(m_btpath.getBytes());
                    et_lixian_url.setText(base64String);
                    break;
                case 14:
                    NetworkUtils.stopProgressDialog();
                    break;
                case 15:
                    NetworkUtils.toast(context, R.string.toast_wj_adderror,
                            Toast.LENGTH_SHORT);
                    break;
                case 16:
                    NetworkUtils.toast(context, R.string.toast_wj_nopermission,
                            Toast.LENGTH_SHORT);
                    break;
                case 17:
                    NetworkUtils.stopProgressDialog();
                    NetworkUtils.toast(context, R.string.toast_del_err,
                            Toast.LENGTH_SHORT);
                    break;
                case 18:
                    NetworkUtils.toast(context, R.string.wenjian_share_error,
                            Toast.LENGTH_SHORT);
                    break;
                case 19:
                    NetworkUtils.stopProgressDialog();
                    if (dialog_share.isShowing()) {
                        dialog_share.dismiss();
                    }
                    fl_fuzhi.setVisibility(View.GONE);
                    myListener.showMessage(2);
                    cb_gx = false;
                    // Clearing the "path" preferences and both lists resets sharing state after
                    // the share dialog closes.
                    sp.edit().clear().commit();
                    list.clear();
                    list2.clear();
                    break;
                case 20:
                    NetworkUtils.stopProgressDialog();
                    String s = msg.obj.toString();
                    ClipboardManager cmb = (ClipboardManager) context
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    // The clipboard gets a fixed address prefix followed by msg.obj, after which
                    // the same teardown as message 19 runs and a success toast is shown.
                    cmb.setText("http://www.share-host.example" + s);
                    if (dialog_share.isShowing()) {
                        dialog_share.dismiss();
                    }
                    fl_fuzhi.setVisibility(View.GONE);
                    myListener.showMessage(2);
                    cb_gx = false;
                    sp.edit().clear().commit();
                    list.clear();
                    list2.clear();
                    NetworkUtils.toast(context, R.string.toast_sharecopy_ok,
                            Toast.LENGTH_SHORT);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Implemented by the hosting activity, which onAttach requires. Every call in this class
     * passes 2, each at the end of an action that leaves selection mode.
     */
    public interface MyListener {
        public void showMessage(int t);
    }

}
