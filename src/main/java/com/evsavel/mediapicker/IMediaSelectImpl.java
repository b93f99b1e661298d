/*
 * Receives the list of media chosen in the picker.
 */
package com.evsavel.mediapicker;

import com.evsavel.mediapicker.entity.Media;

import java.util.List;

public interface IMediaSelectImpl {

    void onMediaSelected(List<Media> medias);
}
