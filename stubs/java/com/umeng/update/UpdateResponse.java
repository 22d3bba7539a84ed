package com.umeng.update;

/** Stand-in for Umeng's update SDK: what its server would say of a newer version. */
public class UpdateResponse {
}
