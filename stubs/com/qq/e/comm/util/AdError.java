package com.qq.e.comm.util;

/**
 * Stand-in for the GDT ad SDK's (com.qq.e) error passed to onNoAD: "no ad".
 */
public class AdError {
}
