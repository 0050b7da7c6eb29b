/*
 * Contract for chat sessions: lookup by id or by a where clause with parameters, listing by sender
 * id, add and insert, and setting read state or intro text for a conversation.
 */
package com.mellatra.core.service;

import com.mellatra.core.domain.Session;

import java.util.List;

public interface SessionService {
    public Session get(Long id);

    public Session get(String where, String... params);

    public List<Session> getItems(Long fromid);

    public Session add(Session bean);

    public Session insert(Session bean);

    public void setRead(Long id, Long fromid, Long itemid);

    public void setIntro(Long fromid, Long toid, Long itemid, String intro, String nick);

}
