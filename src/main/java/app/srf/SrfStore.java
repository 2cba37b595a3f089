/*
 * Declares loading a response file into an Endpoint and storing contents under a file name, each
 * given a base64 key and a body transform.
 */
package app.srf;

import com.pearson.testnav.shared.exception.TestNavException;

import app.agent.Endpoint;
import transform.BodyTransform;

/**
 * Loads and stores response files.
 */
public interface SrfStore {
    Endpoint load(String fileName, String base64Key, BodyTransform transformer) throws TestNavException;

    boolean store(String fileName, String base64Key, String contents, BodyTransform transformer) throws TestNavException;
}
