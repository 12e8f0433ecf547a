// Stand-in for the reader's media controller script (an asset of the app, absent from the first commit):
// EpubViewerActivity injects it into every page after declaring _PUBLUS_READER.externalPlayerMedia.
// The page script runs in the Chromium-based renderer, which is a stand-in here, so nothing runs it.
(function (reader) {
    reader.externalPlayerMedia = reader.externalPlayerMedia || [];
})(_PUBLUS_READER);
