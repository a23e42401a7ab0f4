package com.britenia.zanplayer.model;

import java.util.ArrayList;

/**
 * A user's box (song list) as the service's JSON carries it; songList is filled by the box's song
 * reply.
 */
public class BoxModel extends BaseModel {
    public int boxId;
    public String boxName;
    public String boxCover;
    public String boxIntro;
    public boolean boxStatus;
    public int songNum;
    public ArrayList<SongModel> songList;
}
