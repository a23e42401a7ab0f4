package com.britenia.zanplayer.model;

import java.util.ArrayList;

/**
 * A page of boxes as the service's JSON carries it.
 */
public class BoxListModel extends BaseModel {
    public ArrayList<BoxModel> mItems;
}
