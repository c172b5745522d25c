package com.amazon.atozm;

/** 状态栏 inset 是否由 RN 层托管的进程内开关. */
abstract class StatusBarInsetGate {

  /** 为 false 时忽略 RN 层接管状态栏 inset 的请求. */
  public static volatile boolean statusBarInsetManaged = false;
}
