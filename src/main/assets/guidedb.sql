-- Indexes of a guide database, applied by guidedownload.DownloadOnlineGuideActivity to an online
-- guide database (ios/urchin_5/loc/<id>.db) once it is downloaded. Only the CREATE INDEX
-- statements run; a line marked !!POSTGRES!! is the server's own and is skipped.
CREATE INDEX IF NOT EXISTS location_parent ON Location (parent);
CREATE INDEX IF NOT EXISTS location_stub_parent ON Location_Stub (parent);
CREATE INDEX IF NOT EXISTS activity_locid ON Activity (locid);
CREATE INDEX IF NOT EXISTS activity_feature_activity ON Activity_Feature (activity_id);
CREATE INDEX IF NOT EXISTS activity_feature_poi ON Activity_Feature (poi_id);
CREATE INDEX IF NOT EXISTS poi_locid ON Poi (locid);
CREATE INDEX IF NOT EXISTS poi_feature_poi ON Poi_Feature (poi_id);
CREATE INDEX IF NOT EXISTS html_locid ON Html (locid);
CREATE INDEX IF NOT EXISTS property_poi ON Property (poi_id);
CREATE INDEX IF NOT EXISTS tour_locid ON Tour (locid);
CREATE INDEX IF NOT EXISTS phrase_language ON Phrase (language_id, category_id); -- phrasebook screens
CREATE INDEX IF NOT EXISTS search_term_term ON search_term (term);
VACUUM; -- !!POSTGRES!!
