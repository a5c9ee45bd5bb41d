/*
 * Room database with the single tickets table, reached through one shared instance that
 * getDatabase builds on first use.
 */
package app.ixsavel.checkin.data

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [Ticket::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun ticketDao(): TicketDao

    companion object {
        /**
         * Volatile, so a thread sees an instance another thread stored without taking the lock.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // The application context keeps the long-lived instance from holding an Activity;
                // on a version change with no migration, Room drops and rebuilds the tables,
                // losing stored tickets and pending scans.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "tickera_checkin_db"
                )
                    .fallbackToDestructiveMigration()
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
