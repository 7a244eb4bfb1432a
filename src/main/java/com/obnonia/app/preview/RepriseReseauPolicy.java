/*
 * Decides when a page that failed to load may be reloaded and which URL to load, allowing only
 * same-origin, query-free pages from a fixed read-only path set. Callers report page events
 * through navigationStarted, pageCommitted, networkLost and networkFailure, which update the
 * shared interrupted flag, attempt counter, next-attempt time and last remembered read page.
 * automaticDelay and automaticTarget then schedule up to three automatic reloads with growing
 * backoff, while manualTarget handles a debounced user retry that counts as the first attempt.
 */
package com.obnonia.app.preview;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Politique de reprise réseau : choisit quand et vers quelle page relancer le chargement. */
public final class RepriseReseauPolicy {
    public static final String RETRY_PATH = "/__or_retry";
    public static final int MAX_AUTO_ATTEMPTS = 3;

    /**
     * Indexed by attempts before it is incremented; automaticDelay refuses once attempts reaches
     * MAX_AUTO_ATTEMPTS, so indexes stay within 0 to 2.
     */
    private static final long[] BACKOFF_MS = {1_500L, 4_000L, 10_000L};
    private static final long MANUAL_DEBOUNCE_MS = 750L;

    /**
     * Matched against the exact raw path, so a trailing slash such as "/compte/" is not a read
     * page.
     */
    private static final Set<String> READ_PATHS = new HashSet<String>(Arrays.asList(
            "/",
            "/compte",
            "/compte/offices",
            "/compte/notifications",
            "/compte/groupes",
            "/compte/annonces",
            "/admin/accueil",
            "/admin/offices",
            "/admin/groupes",
            "/admin/equipe-pastorale",
            "/admin/membres",
            "/admin/finances",
            "/diocese/accueil",
            "/diocese/paroisses-communautes",
            "/diocese/equipe-pastorale",
            "/diocese/vie-pastorale",
            "/diocese/finances",
            "/plateforme/accueil",
            "/plateforme/dioceses",
            "/plateforme/comptes",
            "/plateforme/abonnements",
            "/plateforme/finances/gestion"));

    private final URI serverOrigin;
    private final URI errorPage;
    private long nextAttemptAt;
    private int attempts;
    private boolean interrupted;
    /**
     * Long.MIN_VALUE means no manual retry yet; the check before subtracting avoids nowMs minus
     * MIN_VALUE overflowing.
     */
    private long lastManualAt = Long.MIN_VALUE;
    /**
     * Always rebuilt from the server origin plus a listed path, so it never carries a query or
     * fragment.
     */
    private String lastReadUrl;

    public RepriseReseauPolicy(String serverOrigin, String errorPageUrl) {
        this.serverOrigin = parseOrigin(serverOrigin);
        this.errorPage = parse(errorPageUrl);
    }

    /**
     * Null, text over 2048 characters and syntax errors all give null, which every caller treats
     * as a rejected URL.
     */
    private static URI parse(String value) {
        if (value == null || value.length() > 2048) {
            return null;
        }
        try {
            return new URI(value);
        } catch (URISyntaxException error) {
            return null;
        }
    }

    private static URI parseOrigin(String value) {
        URI parsed = parse(value);
        if (parsed == null
                || parsed.getHost() == null
                || parsed.getUserInfo() != null
                || parsed.getRawQuery() != null
                || parsed.getRawFragment() != null
                || !(parsed.getRawPath().isEmpty() || "/".equals(parsed.getRawPath()))
                || (!"https".equals(parsed.getScheme()) && !"http".equals(parsed.getScheme()))) {
            return null;
        }
        return parsed;
    }

    private static int port(URI uri) {
        if (uri.getPort() >= 0) {
            return uri.getPort();
        }
        return "https".equals(uri.getScheme()) ? 443 : 80;
    }

    /**
     * Scheme comparison is case-sensitive while the host comparison ignores case.
     */
    private static boolean sameOrigin(URI first, URI second) {
        return first != null
                && second != null
                && first.getHost() != null
                && second.getHost() != null
                && first.getScheme() != null
                && second.getScheme() != null
                && first.getScheme().equals(second.getScheme())
                && first.getHost().equalsIgnoreCase(second.getHost())
                && port(first) == port(second);
    }

    private static boolean plain(URI uri) {
        return uri != null
                && uri.getUserInfo() == null
                && uri.getRawQuery() == null
                && uri.getRawFragment() == null;
    }

    public String safeReadUrl(String value) {
        URI target = parse(value);
        if (!plain(target) || !sameOrigin(target, serverOrigin)) {
            return null;
        }
        String path = target.getRawPath().isEmpty() ? "/" : target.getRawPath();
        if (!READ_PATHS.contains(path)) {
            return null;
        }
        return originText() + path;
    }

    private String originText() {
        if (serverOrigin == null) {
            return null;
        }
        // Uses the raw authority, so an explicit port in the origin is kept in every returned URL.
        return serverOrigin.getScheme() + "://" + serverOrigin.getRawAuthority();
    }

    public boolean isErrorPage(String value) {
        URI target = parse(value);
        // Only scheme, host, port and path are compared, and the stored error page must itself be
        // free of query and fragment.
        return plain(target) && plain(errorPage) && sameOrigin(target, errorPage)
                && target.getRawPath().equals(errorPage.getRawPath());
    }

    public boolean isRetryUrl(String value) {
        URI retry = parse(value);
        // The retry URL is checked against the error page's origin, not the server origin.
        return plain(retry) && sameOrigin(retry, errorPage) && RETRY_PATH.equals(retry.getRawPath());
    }

    public boolean canHandleRetry(String value,
                                  String httpMethod,
                                  boolean documentNavigation,
                                  String currentUrl) {
        // Accepts only a top-level GET to the retry path made while the error page is the current
        // page.
        return documentNavigation && "GET".equals(httpMethod)
                && isRetryUrl(value) && isErrorPage(currentUrl);
    }

    public void rememberVisibleRead(String value) {
        String safe = safeReadUrl(value);
        if (safe != null) {
            lastReadUrl = safe;
        }
    }

    public void navigationStarted(String value) {
        URI target = parse(value);
        // Cross-origin and unparsable URLs leave the state unchanged.
        if (!sameOrigin(target, serverOrigin)) return;
        String path = target.getRawPath();
        if ("/connexion".equals(path) || "/deconnexion-forcee".equals(path)
                || "/premiere-connexion".equals(path)) {
            // Sign-in and forced sign-out pages forget the remembered page so a later retry falls
            // back to the root.
            lastReadUrl = null;
            blockAutomatic();
            return;
        }
        // Any other same-origin page outside the read set also stops automatic retries.
        if (safeReadUrl(value) == null) blockAutomatic();
    }

    public void pageCommitted(String value) {
        String safe = safeReadUrl(value);
        // A committed read page ends the interruption and resets the retry cycle.
        if (safe != null) {
            lastReadUrl = safe;
            interrupted = false;
            attempts = 0;
            nextAttemptAt = 0;
        }
    }

    public void networkLost(String value) {
        rememberVisibleRead(value);
        // Keeps the interruption when the loss is seen on the error page after an earlier
        // interruption, so showing the error page does not cancel pending retries.
        if (safeReadUrl(value) == null && !(isErrorPage(value) && interrupted)) {
            blockAutomatic();
            return;
        }
        interrupted = true;
        attempts = 0;
        nextAttemptAt = 0;
    }

    public void networkFailure(String failingUrl, String method) {
        if ("GET".equals(method) && safeReadUrl(failingUrl) != null) {
            interrupted = true;
        } else {
            blockAutomatic();
        }
    }

    /**
     * Only clears the flag; attempts and nextAttemptAt stay as they were.
     */
    public void blockAutomatic() {
        interrupted = false;
    }

    public long automaticDelay(long nowMs,
                               boolean networkValid,
                               boolean foreground,
                               boolean errorVisible) {
        if (!interrupted || !networkValid || !foreground || !errorVisible
                || serverOrigin == null || attempts >= MAX_AUTO_ATTEMPTS) {
            return -1L;
        }
        // Returns -1 when no retry is allowed, otherwise the milliseconds left, with 0 meaning due
        // now; after a reset nextAttemptAt is 0, so the first retry is due at once.
        return Math.max(0L, nextAttemptAt - nowMs);
    }

    public String automaticTarget(long nowMs,
                                  boolean networkValid,
                                  boolean foreground,
                                  boolean errorVisible) {
        if (automaticDelay(nowMs, networkValid, foreground, errorVisible) != 0L) {
            return null;
        }
        // At nowMs 1000 with attempts 0, the next retry is at 2500; later gaps are 4000 and then
        // 10000, after which attempts is 3 and no more are scheduled.
        nextAttemptAt = nowMs + BACKOFF_MS[attempts++];
        return lastReadUrl != null ? lastReadUrl : originText() + "/";
    }

    public String manualTarget(long nowMs, boolean foreground, boolean errorVisible) {
        if (!foreground || !errorVisible || serverOrigin == null
                || (lastManualAt != Long.MIN_VALUE && nowMs - lastManualAt < MANUAL_DEBOUNCE_MS)) {
            return null;
        }
        lastManualAt = nowMs;
        interrupted = true;
        // Counts the manual retry as attempt one, leaving two automatic attempts that use the 4000
        // and 10000 gaps.
        attempts = 1;
        nextAttemptAt = nowMs + BACKOFF_MS[0];
        return lastReadUrl != null ? lastReadUrl : originText() + "/";
    }
}
