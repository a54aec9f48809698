/*
 * A ViewModel with public fields for message data, a Firebase query, and thread and message
 * live-data objects. It has no logic, so callers set and read these fields directly.
 */
package io.ralvirel.ghosttalk.ui.model;

import androidx.lifecycle.ViewModel;

import com.google.firebase.database.Query;

import io.ralvirel.ghosttalk.data.MessageData;
import io.ralvirel.ghosttalk.data.ThreadData;
import io.ralvirel.ghosttalk.database.MessageLiveData;
import io.ralvirel.ghosttalk.database.ThreadLiveData;

import java.util.List;

public class ChatViewModel extends ViewModel
{
    public List<MessageData> messageDatas;
    public Query messageQuery;
    public ThreadLiveData<ThreadData> threadLiveData;
    public List<MessageLiveData> messageLiveDatas;
}
