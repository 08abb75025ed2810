/*
 * Shows live streams in a RecyclerView from the public rows list, which callers fill before
 * refreshing the adapter. Each bind formats the start and end times, shows or hides the
 * description, and works out the live mark against the current clock. The live mark is computed
 * only during a bind, so the screen does not update it until the row is bound again.
 */
package app.core.main.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.Stream
import app.sync.DateFormats
import app.sync.ImageLoader
import pl.mkonferencja.kikeevents.R

/**
 * Live streams: picture, name, start (and end) time, description, and a "live" mark while now is
 * between start and end. A tap hands the stream to [onClick].
 */
class StreamAdapter(private val onClick: (Stream?) -> Unit) : RecyclerView.Adapter<StreamAdapter.ViewHolder>() {
    val rows = ArrayList<Stream>()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.imageViewStream)
        val name: TextView = view.findViewById(R.id.textViewStreamName)
        val time: TextView = view.findViewById(R.id.textViewStreamTime)
        val description: TextView = view.findViewById(R.id.textViewStreamDescription)
        val live: TextView = view.findViewById(R.id.textViewStreamLive)
    }

    override fun getItemCount(): Int = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_stream, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val stream = rows[position]
        holder.name.text = stream.streamName
        // A missing time counts as zero, which means no time. Times are in seconds, matching now
        // below.
        val start = stream.streamStart ?: 0
        val end = stream.streamEnd ?: 0
        // With no start, the text is empty and hidden. A start with an end shows both joined by a
        // dash, and a start alone shows just the start.
        holder.time.text = when {
            start <= 0 -> ""
            end > 0 -> DateFormats.formatTimestampInZone(null, start, DateFormats.shortDayTime, false) + " - " +
                    DateFormats.formatTimestampInZone(null, end, DateFormats.shortDayTime, false)
            else -> DateFormats.formatTimestampInZone(null, start, DateFormats.shortDayTime, false)
        }
        holder.time.visibility = if (start > 0) View.VISIBLE else View.GONE
        holder.description.text = stream.streamDescription
        holder.description.visibility = if (stream.streamDescription.isNullOrEmpty()) View.GONE else View.VISIBLE
        val now = System.currentTimeMillis() / 1000
        // With start 1000, end 2000 and now 1500, the mark shows. At now 2000 it hides, because
        // the end is exclusive. With no end, it shows from the start onward.
        holder.live.visibility = if (start in 1..now && (end <= 0 || now < end)) View.VISIBLE else View.GONE
        ImageLoader.load(holder.image, stream.photo, R.drawable.rect_dash)
        holder.itemView.setOnClickListener { onClick(stream) }
    }
}
