package com.britenia.zanplayer.business.column;

import java.util.ArrayList;

/**
 * One item of a column, list or page: an album, song, singer, box, sheet, video, radio channel or
 * the user's profile. Each loader fills the fields of its kind; unset fields keep their defaults.
 */
public class ColumnItem {

    // Generic fields: the key the favourite stores use and the columns they save.
    public String id;
    public String title;
    public String url;
    public String author;
    public String imageUrl;
    public String subtitle;
    public String tagline;
    public String threeTitle;
    public String roundImageUrl;
    public String displayName;
    public String description;

    // Album
    public String albumId;
    public String albumTitle;
    public String albumType;
    public String albumLang;
    public String albumGenre;
    public String albumHits;
    public String albumDetail;
    public String coverUrl;
    public String publishTime;
    public String purchaseUrl;
    public int noDownload;
    public int albumTotal;
    public int songCount;
    public int videoCount;
    public int favCount;
    public boolean sustain;
    public boolean favorited;

    // Singer
    public String artistId;
    public String artistName;
    public String artistImage;
    public String artistHits;
    public String artistDetail;
    public String followers;
    public boolean hasMore;

    // Song
    public String songId;
    public String songName;
    public String songFeat;
    public String lyricText;

    // Video
    public String videoId;
    public String videoTitle;
    public String videoCover;
    public String videoDuration;
    public String videoHits;
    public String courseId;

    // Box
    public String boxId;
    public String boxName;
    public String boxCover;
    public String boxHits;
    public String addTime;
    public boolean boxStatus;
    public boolean boxIsPublic;

    // Sheet
    public String sheetId;
    public String sheetName;
    public String sheetTags;
    public String songbookName;

    // Radio: type 1 is a group header, 2 a channel; channelType is the group's category id.
    public ArrayList<ColumnItem> items;
    public int type;
    public int channelType;
    public String channelId;

    // User profile
    public String avatarUrl;
    public String email;
    public String phone;
    public boolean wechatBound;
    public int artistCount;
    public int fansCount;
    public int boxCount;
}
