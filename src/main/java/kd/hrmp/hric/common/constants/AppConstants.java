/*
 * Shared sizing constants; MAP_SIZE is the initial capacity for attachment path maps.
 */
package kd.hrmp.hric.common.constants;

/**
 * 初始化中心常量
 */
public class AppConstants {

    public static final int INT_TEN = 10;

    public static final Integer MAP_SIZE = 16;

    public static final int LIST_SIZE = 16;
}
