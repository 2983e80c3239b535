/*
 * Lists the int result and state codes, 0 to 0x0A, that SDK operations report; the comment above
 * each constant gives its meaning.
 */
package com.ixmedex.sdk.ibeacon.data;

public final class Code {

   // 操作成功
   public static final int SUCCESS = 0;

   // 正在连接
   public static final int CONNECTIING = 0x01;

   // 未发现指定可连接设备服务
   public static final int UNKNOWN_DEVICE = 0x02;

   // 操作失败
   public static final int FAILURE = 0x03;

   // 正在写设备
   public static final int WRTING = 0x04;

   // 连接时间距离上一次连接时间少于五分钟
   public static final int MORE_RAN_5MIN = 0x05;

   // 因为异常断开
   public static final int CONN_UNUSUAL = 0x06;

   // 连接超时
   public static final int TIME_OUT = 0x07;

   // 密码错误
   public static final int PASSWORD_ERROR = 0x08;

   // 验证设备发射的广播
   public static final int AUTH_DEVICE = 0x09;

   // 尚未连接
   public static final int NOT_CONNECTED = 0x0A;

}
