/*
 * Mutable state for one device: the AmAnalFun parsers write replies into these public fields, and
 * the four constants size every array.
 */
package com.dsp.comm;

//设备数据模型：8个输出通道，每通道10段EQ，4路混音输入，6个预设
public class DeviceModel {
    public static final int CHANNELS = 8;
    public static final int BANDS = 10;
    public static final int MIX_INPUTS = 4;
    public static final int PRESETS = 6;

    public boolean Online;
    public String Info;
    public String Pw;
    public int PstIndex;
    /**
     * Entries stay null until a name reply arrives; the preset number is the index, so only 0 to 5
     * fit.
     */
    public String[] PstNames = new String[PRESETS];
    public int MainGain;
    public int RemDelay;
    public int NoiseGate;
    public int InSrc;
    public int SrcAtten;
    public int[] ChGain = new int[CHANNELS];
    public int[] ChDelay = new int[CHANNELS];
    public int DelayMode;
    //每段 {freq, gain, q}
    public int[][][] Eq = new int[CHANNELS][BANDS][3];
    //每通道 {freq, type, slope}
    public int[][] ChHp = new int[CHANNELS][3];
    /**
     * Uses the same {freq, type, slope} layout per channel as ChHp.
     */
    public int[][] ChLp = new int[CHANNELS][3];
    public int[] OutMode = new int[CHANNELS];
    public int[] Booster = new int[CHANNELS];
    //[输出][输入]
    public int[][] Mix = new int[CHANNELS][MIX_INPUTS];
}
