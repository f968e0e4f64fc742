/*
 * Ties playback, a frame strip and the cut together. onCreate starts a looping VideoView, and a
 * background thread extracts one JPEG per kept second and posts each to ThumbAdapter on the main
 * thread. The done button runs trim on a second thread, which posts the outcome back before
 * finishing. trim copies compressed samples straight from MediaExtractor to MediaMuxer without
 * decoding them, and reports progress over EventBus as VideoCutProgressEvent.
 */
package com.fenlatro.simul.view.publish.media

import android.content.Intent
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.widget.Button
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.event.VideoCutProgressEvent
import app.picker.media.ThumbAdapter
import com.fenlatro.simul.model.VideoEditInfo
import app.util.FileUtils
import app.util.ToastUtils
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.nio.ByteBuffer

/**
 * 视频裁剪: plays the picked video ("videoPath") and keeps its first "videoMaxSecond"
 * milliseconds (0 keeps it whole). The cut file, in the cache's small_video/trimmedVideo, comes
 * back as "compressed_video" with RESULT_OK.
 */
class TrimVideoActivity : BaseActivity() {
    private var videoPath: String? = null
    /**
     * Zero or less means no limit, both for the frames and for trim.
     */
    private var videoMaxMs: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trim_video)
        videoPath = intent.getStringExtra("videoPath")
        videoMaxMs = intent.getLongExtra("videoMaxSecond", 0L)
        if (TextUtils.isEmpty(videoPath)) {
            ToastUtils.showToast("没有获取到视频地址")
            finish()
            return
        }
        // Leaving without a cut file answers OK with no data: the publisher then drops the picked video.
        setResult(RESULT_OK)
        val videoView = findViewById<VideoView>(R.id.video_view)
        videoView.setVideoPath(videoPath)
        videoView.setOnPreparedListener { it.isLooping = true; videoView.start() }
        if (videoMaxMs > 0) {
            // Rounded down to whole seconds: 15500 ms reads as 15 seconds.
            findViewById<TextView>(R.id.duration_tips).text = "将保留视频前${videoMaxMs / 1000}秒"
        }
        // 帧预览: a frame for each second that is kept, drawn by ThumbAdapter
        val frames = ThumbAdapter(this, resources.displayMetrics.widthPixels / 10)
        findViewById<RecyclerView>(R.id.thumb_list).apply {
            layoutManager = LinearLayoutManager(this@TrimVideoActivity, RecyclerView.HORIZONTAL, false)
            adapter = frames
        }
        val frameHandler = Handler(Looper.getMainLooper())
        // Frames are read off the main thread, and each one reaches the adapter through the
        // handler, since RecyclerView adapters must be changed on the main thread.
        Thread { extractFrames(videoPath!!) { frameHandler.post { frames.addVideo(it) } } }.start()
        findViewById<Button>(R.id.cancel_button).setOnClickListener { finish() }
        findViewById<Button>(R.id.done_button).setOnClickListener {
            // Disabled at once, so that a second tap cannot start another trim.
            it.isEnabled = false
            videoView.stopPlayback()
            val outDir = FileUtils.getCacheSubDir(this, "small_video/trimmedVideo")
            // The millisecond timestamp gives each cut its own file.
            val output = File(outDir, "trimmed_${System.currentTimeMillis()}.mp4").absolutePath
            val handler = Handler(Looper.getMainLooper())
            Thread {
                // Any exception, including one from opening the input, counts as a failure.
                val ok = try {
                    trim(videoPath!!, output, videoMaxMs)
                    true
                } catch (e: Exception) {
                    e.printStackTrace()
                    false
                }
                handler.post {
                    // On failure the earlier plain RESULT_OK stays in place, so the caller gets no
                    // file.
                    if (ok) {
                        setResult(RESULT_OK, Intent().putExtra("compressed_video", output))
                    } else {
                        ToastUtils.showToast("视频裁剪失败")
                    }
                    finish()
                }
            }.start()
        }
    }

    private fun extractFrames(input: String, found: (VideoEditInfo) -> Unit) {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(input)
            // A missing or unreadable duration gives 0, which yields no frames.
            val durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            val endMs = if (videoMaxMs > 0) minOf(durationMs, videoMaxMs) else durationMs
            val dir = FileUtils.getCacheSubDir(this, "small_video/frames")
            // For a 3500 ms video with no limit, frames are taken at 0, 1000, 2000 and 3000 ms;
            // with a 2000 ms limit, only at 0 and 1000.
            for (ms in 0 until endMs step 1000) {
                // getFrameAtTime takes microseconds, hence the factor of 1000; a frame that cannot
                // be read is skipped.
                val frame = retriever.getFrameAtTime(ms * 1000) ?: continue
                // Each file is named by its time, so a later run overwrites the file for the same
                // second.
                val file = File(dir, "frame_${ms}.jpg")
                file.outputStream().use { frame.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, it) }
                found(VideoEditInfo(file.absolutePath, ms))
            }
        } catch (e: Exception) {
            // A failure stops the strip where it is, and the frames already found stay shown.
            e.printStackTrace()
        } finally {
            retriever.release()
        }
    }

    /**
     * Copies the samples of every track up to maxMs (all of them when maxMs <= 0) into an mp4.
     */
    private fun trim(input: String, output: String, maxMs: Long) {
        val extractor = MediaExtractor()
        // If opening the input or creating the muxer fails, the extractor is released before the
        // exception is rethrown.
        val muxer = try {
            extractor.setDataSource(input)
            MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        } catch (e: Exception) {
            extractor.release()
            throw e
        }
        // Maps an extractor track index to the muxer's index for the same track.
        val trackMap = HashMap<Int, Int>()
        // One buffer serves every sample, so it starts at 1 MiB and grows to the largest
        // KEY_MAX_INPUT_SIZE among the kept tracks.
        var bufferSize = 1024 * 1024
        var durationUs = 0L
        try {
            for (i in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(i)
                val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
                // Only video and audio tracks are selected and copied; other tracks are left out.
                if (mime.startsWith("video/") || mime.startsWith("audio/")) {
                    extractor.selectTrack(i)
                    trackMap[i] = muxer.addTrack(format)
                    if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        bufferSize = maxOf(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE))
                    }
                    if (format.containsKey(MediaFormat.KEY_DURATION)) {
                        // The longest track's duration becomes the base for progress.
                        durationUs = maxOf(durationUs, format.getLong(MediaFormat.KEY_DURATION))
                    }
                }
            }
            // MediaMuxer needs every track added before start.
            muxer.start()
        } catch (e: Exception) {
            muxer.release()
            extractor.release()
            throw e
        }
        // maxMs is converted to microseconds to match sampleTime.
        val endUs = if (maxMs > 0) maxMs * 1000 else Long.MAX_VALUE
        val buffer = ByteBuffer.allocate(bufferSize)
        val info = MediaCodec.BufferInfo()
        try {
            while (true) {
                val track = extractor.sampleTrackIndex
                // A negative index means no selected track has samples left.
                if (track < 0) break
                val time = extractor.sampleTime
                // A sample past the end drops its whole track, and the loop goes on with the other
                // tracks until all are done. A sample exactly at endUs is still kept.
                if (time > endUs) {
                    extractor.unselectTrack(track)
                    continue
                }
                info.offset = 0
                info.size = extractor.readSampleData(buffer, 0)
                // A negative size means the extractor has no more data.
                if (info.size < 0) break
                info.presentationTimeUs = time
                // Sync samples are marked as key frames, so the output keeps its seek points.
                info.flags = if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                muxer.writeSampleData(trackMap[track]!!, buffer, info)
                if (durationUs > 0) {
                    // With endUs 10 000 000, durationUs 30 000 000 and time 5 000 000, this gives
                    // 50. Without a limit, the whole duration is the base.
                    val percent = (minOf(time, endUs) * 100 / minOf(durationUs, endUs)).toInt()
                    // Posted once per sample, from the trimming thread.
                    EventBus.getDefault().post(VideoCutProgressEvent(0, "$percent%", null))
                }
                extractor.advance()
            }
        } finally {
            // The muxer and extractor are released whether the copy finished or threw.
            muxer.stop()
            muxer.release()
            extractor.release()
        }
    }
}
