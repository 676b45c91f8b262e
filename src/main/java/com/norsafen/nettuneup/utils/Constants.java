package com.norsafen.nettuneup.utils;

import com.norsafen.nettuneup.communication.models.DataUsage;

import java.util.List;

public class Constants {
    /**
     * The apps that the latest ranking load found; null until one has run.
     */
    public static List<DataUsage> packageList;
}
