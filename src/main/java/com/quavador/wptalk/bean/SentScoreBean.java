/*
 * Holds two integer scores, both starting at 0.
 */
package com.quavador.wptalk.bean;

public class SentScoreBean {
	public int pron = 0; // 发音得分
	public int fluency = 0; // 流利度得分
}
