package com.sybevex.android;

/**
 * Request codes and result origins shared across activities.
 */

public interface SybevexBase {

    // SCHEDULE EVENT
    int REQUEST_SCHEDULE_DATE_START = 3000;
    /**
     * These codes are compared as plain ints, so each must differ from every other code an
     * activity can receive; numbers do not follow the groups (3008 and 3013 sit among the schedule
     * codes).
     */
    int REQUEST_SCHEDULE_DATE_END = 3001;
    int REQUEST_SCHEDULE_DAY = 3002;
    int REQUEST_SCHEDULE_TIME_START = 3003;
    int REQUEST_SCHEDULE_TIME_END = 3004;
    int REQUEST_SCHEDULE_CREATE = 3005;
    int REQUEST_SCHEDULE_LIST = 3006;
    int REQUEST_SCHEDULE_DATE = 3007;
    int REQUEST_PRESENCE_CHECK = 3009;

    // CAREGIVERS MESSAGE
    int REQUEST_CREATE_MESSAGE = 3008;
    int REQUEST_EDIT_MESSAGE = 3013;

    // ADD RELATIVE
    int REQUEST_CREATE_RELATIVE = 3010;
    int REQUEST_UPDATE_RELATIVE_IMAGE = 3011;

    // CALENDAR EVENTS
    int REQUEST_CALENDAR_EVENT_DATE_PICKER = 4000;
    int REQUEST_CALENDAR_EVENT_CALENDAR_PICKER = 4001;
    int REQUEST_CALENDAR_EVENT_EDIT = 4002;
    int REQUEST_CALENDAR_EVENT_CREATE = 4003;

    // NEWS FEED
    int REQUEST_IMAGE_CAPTURE = 300;
    int REQUEST_VIDEO_CAPTURE = 320;
    /**
     * Launched by SybevexActivity.openCamera.
     */
    int REQUEST_START_UPLOAD = 330;
    int REQUEST_EDIT_IMAGE = 350;
    int REQUEST_EDIT_TEXT_POST = 360;

    // NEW_HASHTAG
    int REQUEST_NEW_HASHTAG = 100; // REQUEST

    // EDIT PHOTO
    int REQUEST_EDIT_PHOTO = 1500; // REQUEST

    // HASHTAG PHOTO_UPLOADED
    int REQUEST_IMAGE_UPLOADED = 1400; // REQUEST

    // NEW COMMENT
    int REQUEST_NEW_COMMENT = 1600; // REQUEST
    /**
     * The ORIGIN_ values come back as resultCode for REQUEST_NEW_COMMENT and tell onActivityResult
     * which screen the comment was added from.
     */
    int ORIGIN_PHOTOACTIVITY = 2000; // REQUEST + FROM
    int ORIGIN_HASHTAGACTIVITY = 2200; // REQUEST + FROM
    int ORIGIN_FEED = 2100; // REQUEST + FROM
    int ORIGIN_PREVIEW = 2300; // REQUEST + FROM

    // USER IMAGE
    int REQUEST_UPDATE_PROFILE_IMAGE = 1950; // REQUEST
    int REQUEST_UPDATE_HASHTAG_IMAGE = 1951; // REQUEST

    // NEWS FEED / CAMERA /
    int REQUEST_CAMERA_CHOOSE_PHOTO = 1901; // REQUEST
    int REQUEST_CAMERA_EDIT_PHOTO = 1902; // REQUEST

}
