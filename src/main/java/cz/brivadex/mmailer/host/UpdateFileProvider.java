package cz.brivadex.mmailer.host;

import androidx.core.content.FileProvider;

/** FileProvider used for handing the downloaded update file to the installer. */
public final class UpdateFileProvider extends FileProvider {}
