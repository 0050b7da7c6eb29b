/*
 * Contract for stored messages: a hash key per message, conversation lookup by item, insert,
 * update, remove and a per-user callback.
 */
package com.mellatra.core.service;

import com.mellatra.core.domain.Message;

import java.util.List;

public interface MessageService {
    public String getHash(Message bean);

    public List<Message> getItemsByItemid(Long fromid, Long toid, Integer kind, Long itemid);

    public Message insert(Message bean);

    public void remove(Long id);

    public Message update(Message bean);

    public void callBack(Long userid);
}
