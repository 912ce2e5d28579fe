package com.gallatia.router.services;

import com.gallatia.router.pojo.Device;

import java.util.List;

import org.json.JSONObject;

/**
 * Router operations addressed by server, the router's address; every call returns the router's
 * reply as a JSONObject.
 */
public interface RouterService {
   
    public static final String DISCOVER_HOST = "255.255.255.255";
    /**
     * Used together with DISCOVER_HOST; routers listening on any other port are not found.
     */
    public static final int DISCOVER_PORT = 9601;
    
    /**
     * deviceCode and controlCode are passed through to discovery; each reply becomes one Device in
     * the list.
     */
    public List<Device> discoverDevices(String deviceCode,String controlCode);
    
    public JSONObject router_summary_info(String server);
    
    /**
     * 获取LAN設定
     * @param server 访问路由器的地址
     * @return
     */
    public JSONObject router_lan_info(String server);

    /**
     * LAN設定变更
     * 
     * @param server 访问路由器的地址
     * @param ip IP地址
     * @param mask 子网掩码
     * @param gw 网关
     * @param dns DNS
     * @return
     */
    public JSONObject router_lan_setting(String server, String ip, String mask, String gw, String dns);
    
    /**
     * 认证令牌生成
     * @param server 访问路由器的地址
     * @return
     */
    public JSONObject router_gen_token(String server);
    
    /**
     * 登录
     * @param server 访问路由器的地址
     * @param passwd 密码
     * @return
     */
    public JSONObject router_login(String server, String passwd);
    
    /**
     * 管理员密码变更（需要认证）
     * @param server 访问路由器的地址
     * @param token auth字段的返回值
     * @param passwd 密码
     * @param passwd2 校验密码
     * @return
     */
    public JSONObject router_admin_password(String server, String token, String passwd, String passwd2);
    
    
    /**
     * Sets both DNS servers in one call; mode is passed as an int, and dhcpmac is sent with the
     * other WAN fields.
     */
    public JSONObject router_wan_setting(String server, int mode, String ip, String mask, String gw, String dns1, String dns2, String dhcpmac);
    
    public JSONObject router_wan_info(String server);
    
    /**
     * 重启路由器
     * @param server 访问路由器的地址(需要重启的路由器)
     * @return
     */
    public JSONObject router_restart(String server);
    
    /**
     * 恢复默认设置
     * @param server 访问路由器的地址(需要恢复出厂值的路由器)
     * @return
     */
    public JSONObject router_factory_restore(String server);
    
    /**
     * 获取路由器版本号和产品ID
     * @param server 访问路由器的地址
     * @param flag 0:查询硬件信息，1:查询硬件、应用程序、固件信息
     * @return
     */
    public JSONObject router_version(String server, int flag);
    
    /**
     * 网络设备查询
     * @param server
     * @param username
     * @param flag
     * @return
     */
    public JSONObject router_equip_internet(String server, String username, int flag);

    /**
     * Takes the same username and flag arguments as router_equip_internet.
     */
    public JSONObject router_equip_storage(String server, String username, int flag);
    
    /**
     * Get Disk Info
     * @param server
     * @return
     */
    public JSONObject router_disk_info(String server, String token);

    /**
     * Takes no token, unlike router_disk_info.
     */
    public JSONObject router_disk_detail(String server);
    /**
     * Format a disk
     * @param server
     * @param disk
     * @return
     */
    public JSONObject router_disk_format(String server, String disk);
    /**
     * Get Storage S/W
     * @param server
     * @return
     */
    public JSONObject router_storage_sw(String server, int mode);

    /**
     * Get Storage A/U
     * @param server
     * @return
     */
    public JSONObject router_storage_au(String server, int mode);

    public JSONObject router_wifi_info(String server);
    /**
     * Set wifi info
     * @param server
     * @param ssid
     * @param channel:0 ‒ 11(0 = Auto)
     * @param password
     * @param enabled
     * @return
     */
    public JSONObject router_wifi_setting(String server, String ssid, int channel, String password, int enabled);
    /**
     * switch Wifi
     * @param server
     * @param isOn 0: disable 1: enable
     * @return
     */
    public JSONObject router_wifi_sw(String server, int isOn);

    /**
     * 类型1为文件夹；2为文件；4其它；对应，写入类型1为目录；2为创建文件；3删除文件；4删除文件夹
     * 
     * @param action type=1,type=2,type=3,type=4
     * @param server
     * @param folder source
     * @param overwrite 覆盖情况，0为不覆盖,1为覆盖已有文件，2为覆盖并创建文件
     * @param target
     * @param type 写入类型1为目录；2为创建文件；3删除文件；4删除文件夹
     * @return
     */
    public JSONObject router_file_action(int action, String server,String folder,int overwrite,String target,int type);

    /**
     * folder is the directory on the router whose contents are listed.
     */
    public JSONObject router_file_list(String server, String folder);
    
    /**
     * 获取当前路径
     * @param server
     * @return
     */
    public JSONObject router_get_bt_path(String server);
    
    /**
     * Set Torrent Path
     * @param server
     * @param path
     * @return
     */
    public JSONObject router_set_bt_path(String server, String path);
    
    /**
     * Get tasks info
     * @param server
     * @return
     */
    public JSONObject router_get_tasks(String server, String token, int limit, int offset, int stopped);

    /**
     * torrent_id names the task; action selects what is done to it.
     */
    public JSONObject router_task_action(String server, String torrent_id, int action);
    
    /**
     * Needs a token, while router_bind_user takes only the address.
     */
    public JSONObject router_unbind_user(String server, String username, String token);
    /**
     * bind device to user ip
     * @param server
     * @return
     */
    public JSONObject router_bind_user(String server);

    /**
     * Requires a token.
     */
    public JSONObject router_assoc_dev_info(String server, String token);
    
    public JSONObject router_add_task(String server, String uri, int bittorrent);
    
    public JSONObject router_apclient_scanning(String server);
    
    /**
     * The only Wi-Fi call here that takes a token; bssid and enc are sent along with ssid and
     * password.
     */
    public JSONObject router_apclient_setting(String server, String token, String ssid, String bssid, String password, String enc, int enabled);
    
    /**
     * 
     * @param server
     * @param source_path
     * @param destination_path
     * @param auto u disk,  0 usb,
     * @return
     */
    public JSONObject router_disk_copy(String server, String source_path, String destination_path, int auto);
    
    public JSONObject router_disk_copy_info(String server);
    
    public JSONObject router_dmz_enable(String server, String destination_ipaddr);
    
    /**
     * Takes no target; only router_dmz_enable names the destination host.
     */
    public JSONObject router_dmz_disable(String server);
    
    public JSONObject router_dmz_info(String server);
    
    public JSONObject router_dmz_port_forward_add(String server, String destination_ipaddr, String protocol, int service_name, String exip, int exip_port);

    /**
     * service_id selects the single forwarding rule to delete.
     */
    public JSONObject router_dmz_port_forward_del(String server, int service_id);
    
    public JSONObject router_dmz_port_forward_info(String server);
    
    /**
     * All four FTP options are passed as ints in a single call.
     */
    public JSONObject router_ftp_setting(String server, int enabled_ftp, int anonymous_login, int ftp_port, int anonymous_writeable);

    public JSONObject router_ftp_info(String server);
}
