package e.a.a.f.chat;

import java.io.Serializable;

/**
 * A chat message of a room: text or photo, author, time and delivery state.
 */
public class Option implements Serializable {
    public int id;

    public String message;

    public String photo;

    public int roomId;

    public int createdBy;

    public int timestamp;

    public String status;

    public String topic;

    public String token;
}
