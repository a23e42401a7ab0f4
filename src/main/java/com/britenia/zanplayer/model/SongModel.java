package com.britenia.zanplayer.model;

import com.britenia.zanplayer.business.player.PlayerTask;

import java.util.ArrayList;

/**
 * A song as the service's JSON carries it (song detail, box songs) and as the play history stores
 * it; boxes are the boxes that hold the song.
 */
public class SongModel extends BaseModel {
    public long songId;
    public String songName;
    public int artistId;
    public String artistName;
    public String artistCover;
    public String albumName;
    public String albumCover;
    public String issueDate;
    public ArrayList<BoxModel> boxes;

    /**
     * The song of a player task, or null when the task is null or its song id is not a number.
     */
    public static SongModel GenSongModel(PlayerTask task) {
        if (task == null || task.mSongId == null) {
            return null;
        }
        SongModel song = new SongModel();
        try {
            song.songId = Long.parseLong(task.mSongId.trim());
        } catch (NumberFormatException e) {
            return null;
        }
        try {
            song.artistId = task.mSingerId == null ? 0 : Integer.parseInt(task.mSingerId.trim());
        } catch (NumberFormatException e) {
            song.artistId = 0;
        }
        song.songName = task.mSongName;
        song.artistName = task.mSingerName;
        song.albumName = task.mAlbumName;
        song.albumCover = task.mAlbumUrl;
        return song;
    }
}
