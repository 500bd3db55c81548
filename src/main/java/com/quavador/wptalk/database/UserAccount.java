/*
 * Static, process-wide login state shared by all classes; sessionId and ticketId go into audio
 * requests.
 */
package com.quavador.wptalk.database;

/**
 * 当前登录帐号（只保存在内存中，登录成功后设置，退出帐号时accountId置为null）
 */
public class UserAccount {

	// 帐号ID，为null表示未登录
	public static String accountId = null;
	public static String sessionId = null;
	public static String ticketId = null;
	public static String username = null;

}
