package app.texture;

/** Passed along a decode (BaseRegionDecoder.drawPage, drawRegion) for the request being served. */
public final class RequestHolder {
}
