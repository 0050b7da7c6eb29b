/*
 * Contract for storing a Lawyer record and loading one by user id.
 */
package com.mellatra.core.service;

import com.mellatra.core.domain.Lawyer;

public interface LawyerService {
    public Lawyer insert(Lawyer bean);

    public Lawyer get(Long userid);
}
