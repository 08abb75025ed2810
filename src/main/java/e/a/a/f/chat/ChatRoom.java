package e.a.a.f.chat;

import java.io.Serializable;

/**
 * Only the stored columns persist. avatar and empty are set by readRoom, and status exists only
 * from JSON.
 */
public class ChatRoom implements Serializable {
    public String avatar;
    public int createdBy;
    public boolean empty;
    public int id;
    public int interlocutor;
    public int messageCount;
    public String name;
    public int position;
    public String status;
    public int timestamp;
    public String token;
    public String topic;
    public int type;

    /** The user's role in the room as sent by the server; 1 may delete messages. */
    public int role;
}
