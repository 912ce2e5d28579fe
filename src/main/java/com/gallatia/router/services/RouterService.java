package com.gallatia.router.services;

import com.gallatia.router.pojo.Device;

import java.util.List;

import org.json.JSONObject;

/**
 * Router operations sent with r_session, the router's login session; every call returns the router's
 * reply as a JSONObject.
 */
public interface RouterService {
   
    public static final String DISCOVER_HOST = "255.255.255.255";
    /**
     * Used together with DISCOVER_HOST; routers listening on any other port are not found.
     */
    public static final int DISCOVER_PORT = 9601;
    
    /**
     * sysId and userId are passed through to discovery; each reply becomes one Device in
     * the list.
     */
    public List<Device> discoverDevices(String sysId,String userId);
    
    public JSONObject router_summary_info(String r_session);
    
    /**
     * 获取LAN設定
     * @param r_session 路由器的登录会话
     * @return
     */
    public JSONObject router_lan_info(String r_session);

    /**
     * LAN設定变更
     * 
     * @param r_session 路由器的登录会话
     * @param ip IP地址
     * @param mask 子网掩码
     * @param gw 网关
     * @param dns DNS
     * @return
     */
    public JSONObject router_lan_setting(String r_session, String ip, String mask, String gw, String dns);
    
    /**
     * 认证令牌生成
     * @param token 认证令牌
     * @return
     */
    public JSONObject router_gen_token(String token);
    
    /**
     * 登录
     * @param username 用户名
     * @param passwd 密码
     * @return
     */
    public JSONObject router_login(String username, String passwd);
    
    /**
     * 管理员密码变更（需要认证）
     * @param r_session 路由器的登录会话
     * @param old_pwd 旧密码
     * @param new_pwd 新密码
     * @param confirm_pwd 校验密码
     * @return
     */
    public JSONObject router_admin_password(String r_session, String old_pwd, String new_pwd, String confirm_pwd);
    
    
    /**
     * type 1 sends the PPPoE name and password, type 2 the static address fields; any other
     * type is sent alone.
     */
    public JSONObject router_wan_setting(String r_session, int type, String pppoe_name, String pppoe_pasword, String static_ip, String static_netmask, String static_gateway, String static_dns);
    
    public JSONObject router_wan_info(String r_session);
    
    /**
     * 重启路由器
     * @param r_session 路由器的登录会话(需要重启的路由器)
     * @return
     */
    public JSONObject router_restart(String r_session);
    
    /**
     * 恢复默认设置
     * @param r_session 路由器的登录会话(需要恢复出厂值的路由器)
     * @return
     */
    public JSONObject router_factory_restore(String r_session);
    
    /**
     * 获取路由器版本号和产品ID
     * @param r_session 路由器的登录会话
     * @param action 0:查询硬件信息，1:查询硬件、应用程序、固件信息
     * @return
     */
    public JSONObject router_version(String r_session, int action);
    
    /**
     * 网络设备查询
     * @param r_session
     * @param mac
     * @param sw
     * @return
     */
    public JSONObject router_equip_internet(String r_session, String mac, int sw);

    /**
     * Takes the same mac and sw arguments as router_equip_internet.
     */
    public JSONObject router_equip_storage(String r_session, String mac, int sw);
    
    /**
     * Get Disk Info
     * @param r_session
     * @return
     */
    public JSONObject router_disk_info(String r_session, String disk);

    /**
     * Takes no disk, unlike router_disk_info.
     */
    public JSONObject router_disk_detail(String r_session);
    /**
     * Format a disk
     * @param r_session
     * @param disk
     * @return
     */
    public JSONObject router_disk_format(String r_session, String disk);
    /**
     * Get Storage S/W
     * @param r_session
     * @return
     */
    public JSONObject router_storage_sw(String r_session, int mode);

    /**
     * Get Storage A/U
     * @param r_session
     * @return
     */
    public JSONObject router_storage_au(String r_session, int mode);

    public JSONObject router_wifi_info(String r_session);
    /**
     * Set wifi info
     * @param r_session
     * @param ssid
     * @param authMode 0-OPEN 1-WPAPSK 2-WPA2PSK
     * @param password
     * @param hide 0-广播 1-隐藏
     * @return
     */
    public JSONObject router_wifi_setting(String r_session, String ssid, int authMode, String password, int hide);
    /**
     * switch Wifi
     * @param r_session
     * @param isOn 0: disable 1: enable
     * @return
     */
    public JSONObject router_wifi_sw(String r_session, int isOn);

    /**
     * 类型1为文件夹；2为文件；4其它；对应，写入类型1为目录；2为创建文件；3删除文件；4删除文件夹
     * 
     * @param type type=1,type=2,type=3,type=4
     * @param r_session
     * @param path source
     * @param action 覆盖情况，0为不覆盖,1为覆盖已有文件，2为覆盖并创建文件
     * @param name
     * @param taskId
     * @return
     */
    public JSONObject router_file_action(int type, String r_session,String path,int action,String name,int taskId);

    /**
     * folder is the directory on the router whose contents are listed.
     */
    public JSONObject router_file_list(String r_session, String folder);
    
    /**
     * 获取当前路径
     * @param r_session
     * @return
     */
    public JSONObject router_get_bt_path(String r_session);
    
    /**
     * Set Torrent Path
     * @param r_session
     * @param path
     * @return
     */
    public JSONObject router_set_bt_path(String r_session, String path);
    
    /**
     * Get tasks info
     * @param r_session
     * @return
     */
    public JSONObject router_get_tasks(String r_session, String taskid, int position, int offset, int type);

    /**
     * torrent_id names the task; action selects what is done to it.
     */
    public JSONObject router_task_action(String r_session, String torrent_id, int action);
    
    /**
     * Needs the session and the router's sysId, while router_bind_user takes only the userId.
     */
    public JSONObject router_unbind_user(String r_session, String userId, String sysId);
    /**
     * bind device to user ip
     * @param userId
     * @return
     */
    public JSONObject router_bind_user(String userId);

    /**
     * A null mac sends empty params.
     */
    public JSONObject router_assoc_dev_info(String r_session, String mac);
    
    public JSONObject router_add_task(String r_session, String uri, int type);
    
    public JSONObject router_apclient_scanning(String r_session);
    
    /**
     * bssid, security, channel and key are sent along with ssid, and action is sent as an
     * integer.
     */
    public JSONObject router_apclient_setting(String r_session, String ssid, String bssid, String security, String channel, String key, int action);
    
    /**
     * 
     * @param r_session
     * @param source_path
     * @param destination_path
     * @param auto u disk,  0 usb,
     * @return
     */
    public JSONObject router_disk_copy(String r_session, String source_path, String destination_path, int auto);
    
    public JSONObject router_disk_copy_info(String r_session);
    
    public JSONObject router_dmz_enable(String r_session, String destination_ipaddr);
    
    /**
     * Takes no target; only router_dmz_enable names the destination host.
     */
    public JSONObject router_dmz_disable(String r_session);
    
    public JSONObject router_dmz_info(String r_session);
    
    public JSONObject router_dmz_port_forward_add(String r_session, String name, String proto, int src_port, String dest_ip, int dest_port);

    /**
     * service_id selects the single forwarding rule to delete.
     */
    public JSONObject router_dmz_port_forward_del(String r_session, int service_id);
    
    public JSONObject router_dmz_port_forward_info(String r_session);
    
    /**
     * All four FTP options are passed as ints in a single call.
     */
    public JSONObject router_ftp_setting(String r_session, int sw, int port, int allow_anonymous, int allow_write);

    public JSONObject router_ftp_info(String r_session);
}
