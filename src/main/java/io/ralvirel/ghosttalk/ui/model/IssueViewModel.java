/*
 * Adds one issue live-data field to the fields inherited from ChatViewModel.
 */
package io.ralvirel.ghosttalk.ui.model;

import io.ralvirel.ghosttalk.database.IssueLiveData;

public class IssueViewModel extends ChatViewModel
{
    public IssueLiveData issueLiveData;
}
