package com.dsp.comm;

import com.ry.common.DataOpt;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import static com.dsp.comm.CsysMess.Dm;

/**
 * Parses the payload of a reply frame (8 header bytes, the payload, 2 checksum bytes) into
 * CsysMess.Dm. The layouts are those of PROTOCOL.md.
 */
public class AmAnalFun {
    //负载的第index个字（小端有符号16位）
    private static short Word(byte[] recdata, int index) {
        // Payload word i is bytes 8+2i and 9+2i, low byte first; reversing lets ByteBuffer read it
        // big-endian and signed, so D4 FE gives -300.
        byte[] barr = new byte[]{recdata[8 + 2 * index], recdata[9 + 2 * index]};
        return ByteBuffer.wrap(DataOpt.dataValueRollback(barr)).getShort();
    }

    //负载中的字数
    private static int Words(byte[] recdata) {
        // Leaves out the 8 header and 2 checksum bytes; an odd last payload byte is ignored.
        return (recdata.length - 10) / 2;
    }

    //从负载的offset字节起读取ASCII名称，遇0结束
    private static String Name(byte[] recdata, int offset, int size) {
        // Stops at the first zero or after size bytes, so a name that fills its slot needs no
        // terminator.
        int start = 8 + offset;
        int end = start;
        while (end < start + size && recdata[end] != 0)
            end++;
        return new String(recdata, start, end - start, StandardCharsets.US_ASCII);
    }

    //从第first个字起依次填入to，负载不够时停止
    private static void Fill(byte[] recdata, int[] to, int first) {
        // Entries past the end of the payload keep their old values.
        for (int i = 0; i < to.length && first + i < Words(recdata); i++)
            to[i] = Word(recdata, first + i);
    }

    //每行一个条目，依次填入各行
    private static void Rows(byte[] recdata, int[][] to, int first) {
        // Row i starts at word first + i × row length, so ChLp channel 7 reads words 21 to 23.
        for (int i = 0; i < to.length; i++)
            Fill(recdata, to[i], first + i * to[i].length);
    }

    //设备属性文本
    public static void AnalInfo(byte[] recdata) {
        Dm.Info = Name(recdata, 0, recdata.length - 10);
    }

    //密码
    public static void AnalPw(byte[] recdata) {
        Dm.Pw = Name(recdata, 0, recdata.length - 10);
    }

    //w0 当前预设
    public static void AnalPstInfo(byte[] recdata) {
        Dm.PstIndex = Word(recdata, 0);
    }

    //w0 预设号，其后为该预设名称
    public static void AnalPstName(byte[] recdata) {
        // The name starts after the two-byte preset number and runs to the end of the payload.
        Dm.PstNames[Word(recdata, 0)] = Name(recdata, 2, recdata.length - 12);
    }

    //每个预设16字节名称，预设0在前
    public static void AnalPstNames(byte[] recdata) {
        // Only whole 16-byte slots are read, and at most PRESETS of them.
        for (int i = 0; i < Dm.PstNames.length && 16 * (i + 1) <= recdata.length - 10; i++)
            Dm.PstNames[i] = Name(recdata, 16 * i, 16);
    }

    //w0 总音量
    public static void AnalMainGain(byte[] recdata) {
        Dm.MainGain = Word(recdata, 0);
    }

    //w0 遥控延时
    public static void AnalRemDelay(byte[] recdata) {
        Dm.RemDelay = Word(recdata, 0);
    }

    //w0 噪声门
    public static void AnalNoiseGate(byte[] recdata) {
        Dm.NoiseGate = Word(recdata, 0);
    }

    //w0 输入源
    public static void AnalInSrc(byte[] recdata) {
        Dm.InSrc = Word(recdata, 0);
    }

    //w0 输入源衰减
    public static void AnalSrcAtten(byte[] recdata) {
        Dm.SrcAtten = Word(recdata, 0);
    }

    //w0 通道，w1 增益
    public static void AnalChGain(byte[] recdata) {
        Dm.ChGain[Word(recdata, 0)] = Word(recdata, 1);
    }

    //每通道一个增益
    public static void AnalChGains(byte[] recdata) {
        Fill(recdata, Dm.ChGain, 0);
    }

    //w0 通道，w1 延时
    public static void AnalChDelay(byte[] recdata) {
        Dm.ChDelay[Word(recdata, 0)] = Word(recdata, 1);
    }

    //每通道一个延时
    public static void AnalChDelays(byte[] recdata) {
        Fill(recdata, Dm.ChDelay, 0);
    }

    //w0 延时模式
    public static void AnalChDelayMode(byte[] recdata) {
        Dm.DelayMode = Word(recdata, 0);
    }

    //w0 通道，w1 段，其后 freq, gain, q
    public static void AnalEq(byte[] recdata) {
        Fill(recdata, Dm.Eq[Word(recdata, 0)][Word(recdata, 1)], 2);
    }

    //每通道每段 freq, gain, q
    public static void AnalEqs(byte[] recdata) {
        // Each channel takes BANDS × 3 = 30 words, so Eq[1][2] starts at word 30 + 2 × 3 = 36.
        for (int ch = 0; ch < Dm.Eq.length; ch++)
            Rows(recdata, Dm.Eq[ch], ch * Dm.Eq[ch].length * 3);
    }

    //w0 通道，其后 freq, type, slope
    public static void AnalChHp(byte[] recdata) {
        Fill(recdata, Dm.ChHp[Word(recdata, 0)], 1);
    }

    //每通道 freq, type, slope
    public static void AnalChHps(byte[] recdata) {
        Rows(recdata, Dm.ChHp, 0);
    }

    //w0 通道，其后 freq, type, slope
    public static void AnalChLp(byte[] recdata) {
        Fill(recdata, Dm.ChLp[Word(recdata, 0)], 1);
    }

    //每通道 freq, type, slope
    public static void AnalChLps(byte[] recdata) {
        Rows(recdata, Dm.ChLp, 0);
    }

    //w0 通道，w1 输出模式
    public static void AnalOutMode(byte[] recdata) {
        Dm.OutMode[Word(recdata, 0)] = Word(recdata, 1);
    }

    //每通道一个输出模式
    public static void AnalOutModes(byte[] recdata) {
        Fill(recdata, Dm.OutMode, 0);
    }

    //w0 通道，w1 增强
    public static void AnalBooster(byte[] recdata) {
        Dm.Booster[Word(recdata, 0)] = Word(recdata, 1);
    }

    //每通道一个增强
    public static void AnalBoosters(byte[] recdata) {
        Fill(recdata, Dm.Booster, 0);
    }

    //w0 输出，w1 输入，w2 电平
    public static void AnalMix(byte[] recdata) {
        Dm.Mix[Word(recdata, 0)][Word(recdata, 1)] = Word(recdata, 2);
    }

    //每输出每输入一个电平
    public static void AnalMixs(byte[] recdata) {
        // One row per output with MIX_INPUTS words each, so Mix[3] is words 12 to 15.
        Rows(recdata, Dm.Mix, 0);
    }
}
