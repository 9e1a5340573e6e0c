package com.velvovia.vpn.model;

/** The grid cell that opens the ad wall. */
public class SpecialAppItem extends AdItem {
}
