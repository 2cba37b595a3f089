/*
 * Loads a text document from up to two SrfFile locations and stores it to both, passing the bytes
 * through a BodyTransform keyed by a base64 string in each direction. load reads and decodes each
 * configured location, then turns the outcomes into an Endpoint built from the chosen JSON, an
 * error Endpoint, a thrown 1021 or a null result, and when both copies decode it prefers the one
 * with the later modification time. store encodes the text separately for each location and
 * succeeds when at least one write succeeds. Either location may be null to leave it out.
 */
package app.srf;

import com.pearson.testnav.shared.exception.TestNavException;

import app.agent.Endpoint;
import transform.BodyTransform;

import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SrfService is the outer service used to read and write serialized JSON files to persistent storage.
 * This class encapsulates transforming the content and writing to one or two storage locations.
 */
public class SrfService implements SrfStore {
        public final static Logger log = LoggerFactory.getLogger(SrfService.class);

        /**
         * Set directly by callers; load and store both skip a null location, and with both null
         * load returns null while store throws 1001.
         */
        public SrfFile primary, alternate;

        /**
         * Each location's read or decode failure is caught separately so the other can still be
         * tried; the primary's exception is kept so its code can steer the outcome once the
         * alternate's result is known.
         */
        public Endpoint load(String fileName, String base64Key, BodyTransform transformer) throws TestNavException {
                TestNavException primaryException = null;
                Endpoint endpoint = null;
                byte[] primaryContent = null;
                byte[] alternateContent = null;
                boolean primaryAvailable = false;
                boolean alternateAvailable = false;
                String loadState = null;

                try {
                        // load from primary, if available
                        if (primary != null) {
                                primaryContent = primary.read(fileName);
                                primaryContent = transformer.decode(primaryContent, base64Key);
                                // A null decode result is treated as corruption and given code
                                // 1006, the same code a failed read uses.
                                if (primaryContent == null) {
                                        throw new TestNavException("1006", "SRF corrupted");
                                }
                                primaryAvailable = true;
                        }
                } catch (TestNavException e) {
                        primaryException = e;
                        log.error("Error while loading SRF file from primary : {}", e.getMessage());
                }

                try {
                        // load from alternate, if available
                        if (alternate != null) {
                                alternateContent = alternate.read(fileName);
                                alternateContent = transformer.decode(alternateContent, base64Key);
                                if (alternateContent == null) {
                                        throw new TestNavException("1006", "SRF corrupted");
                                }
                                alternateAvailable = true;
                        } else {
                                // With no alternate, a primary failure coded 1006 becomes an error
                                // Endpoint, while a 1021 for a missing file falls through and load
                                // returns null.
                                if (primaryException != null) {
                                        if (primaryException.getCode().equals("1006")) {
                                                // if primary content is corrupt then return its error
                                                return new Endpoint( primaryException.getMessage(), false, false, null );
                                        }
                                }
                        }
                } catch (TestNavException e) {
                        log.error("Error while loading SRF file from alternate : {}", e.getMessage());
                        // When the alternate fails and the primary also failed, either code being
                        // 1006 gives an error Endpoint with the alternate's message, and
                        // otherwise, for example both files missing with 1021, 1021 is thrown;
                        // when the primary succeeded, this catch does nothing and the primary's
                        // content is used below.
                        if (primaryException != null) {
                                if (primaryException.getCode().equals("1006")
                                                || e.getCode().equals("1006")) {
                                        return new Endpoint( e.getMessage(), false, false, null );
                                } else {
                                        throw new TestNavException("1021", "SRF Not Found");
                                }
                        } else if (primary == null && e.getCode().equals("1006")) {
                                // With no primary, a corrupt alternate yields an error Endpoint,
                                // as a corrupt primary with no alternate does.
                                return new Endpoint( e.getMessage(), false, false, null );
                        }
                }

                byte[] mainContent = null;
                if (alternateAvailable) {
                        if (primaryAvailable == false) {
                                loadState = "alternate";
                                mainContent = alternateContent;
                        } else {

                                // if both are available then load one with latest modified timestamp
                                if (primary.getLastModified() > alternate.getLastModified()) {
                                        loadState = "primary";
                                        mainContent = primaryContent;
                                } else {
                                        loadState = "alternate";
                                        mainContent = alternateContent;
                                }
                        }
                } else {
                        // Reached when the alternate is absent or failed; the primary is used if
                        // its content is present.
                        if (primaryContent != null) {
                                loadState = "primary";
                                mainContent = primaryContent;
                        }
                }

                try {
                        // mainContent stays null when neither location produced content, in which
                        // case load returns null rather than throwing.
                        if (mainContent != null) {
                                String json = new String(mainContent, "UTF-8");
                                log.info("Loading state from {} SRF file", loadState);
                                endpoint = new Endpoint( json, primaryAvailable, alternateAvailable, loadState );
                        }
                } catch (UnsupportedEncodingException e) {
                        // Every Java platform must support UTF-8, so this branch is not expected
                        // to run.
                        endpoint = new Endpoint( "1006", false, false, null );
                }

                return endpoint;
        }

        /**
         * synchronized lets only one store run at a time on this instance, so two threads cannot
         * interleave writes to the same locations through it; load is not synchronized and may run
         * during a store.
         */
        public synchronized boolean store(String fileName, String base64Key, String contents, BodyTransform transformer)
                throws TestNavException {
                boolean saveStatus = false;
                log.info("TN8SRFService.storeInSRF file={}", fileName);
                try {
                        if (primary != null) {
                                log.info("Writing to primary SRF location");

                                try {
                                        // Encoded once per location, so each SrfFile write gets
                                        // its own array.
                                        byte[] mainContent = transformer.encode(
                                                contents.getBytes("UTF-8"), base64Key);
                                        primary.write(mainContent, fileName);
                                        log.info("SRF saved in primary location");
                                        // saveStatus is never reset, so a primary success still
                                        // counts if the alternate write then fails.
                                        saveStatus = true;
                                } catch (UnsupportedEncodingException e) {
                                        // this can never happen
                                        throw new TestNavException(e.getMessage(), e.getMessage());
                                }
                        }
                } catch (TestNavException e) {
                        log.warn("Unable to write to primary SRF location : {}", e.getMessage());
                }

                try {
                        if (alternate != null) {
                                log.info("Writing to alternate SRF location");

                                try {
                                        byte[] mainContent = transformer.encode(
                                                contents.getBytes("UTF-8"), base64Key);
                                        alternate.write(mainContent, fileName);
                                        log.debug("SRF saved in alternate location");
                                        saveStatus = true;
                                } catch (UnsupportedEncodingException e) {
                                        // this can never happen
                                        throw new TestNavException(e.getMessage(), e.getMessage());
                                }
                        }
                } catch (TestNavException e) {
                        log.warn("Unable to write to alternate SRF location : {}", e.getMessage());
                }

                // Reached only when no write succeeded, including when both locations are null.
                if (saveStatus == false) {
                        throw new TestNavException("1001",
                                "SRF file write failed for both primary and alternate location.");
                }

                // The method either returns true or throws, so callers never see false.
                return true;

        }

}
