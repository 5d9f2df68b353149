#!/usr/bin/env python3
"""Stand-in for the outside servers the app talks to, on this machine: the RTI services API
(genres, channel info, artists, playlists, user preferences), the sign-in backend's notify-login
call, the iTunes search API, the Wikipedia API, and a radio stream server that sends MP3 audio
(silent frames) with ICY metadata. It answers from the data in data.json; preferences are kept
per user while it runs. Usage: python3 server.py [port]  (default 8765)."""
import hashlib
import json
import os
import re
import struct
import sys
import threading
import time
import uuid
import zlib
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote_plus, urlparse

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data.json'), encoding='utf-8'))
SONG_SECONDS = float(os.environ.get('SONG_SECONDS', '30'))
DEFAULT_FORMAT = '[trackTitle]~[artistName]~[albumName]~[year]~[isrc]~[duration]~[startTime]~[metadataInjectionTime]~[callLetters]~[timeCode]~[assetId]'
# One MPEG-1 layer III frame, 128 kbit/s, 44.1 kHz, no padding: 417 bytes, 1152 samples of silence.
FRAME = bytes([0xFF, 0xFB, 0x90, 0x44]) + bytes(413)
FRAME_SECONDS = 1152 / 44100
META_INT = 8192
# How far a live stream may run ahead of real time: a device's audio output paces its player, the
# host's decoder under Robolectric takes audio about 2.5 times faster, so the lead lasts a test.
LEAD_SECONDS = 600
STARTED = time.time()
PREFERENCES = {}
LOCK = threading.Lock()


def channels():
    for genre in DATA['genres']:
        for channel in genre['channels']:
            yield genre, channel


def find_channel(lcn):
    return next(((g, c) for g, c in channels() if int(c['lcn']) == int(lcn)), (None, None))


def base(handler):
    return 'http://%s' % handler.headers.get('Host', '127.0.0.1:%d' % handler.server.server_port)


def art_url(handler, key, size=100):
    return '%s/art/%s/%dx%d.png' % (base(handler), key, size, size)


def png(color, size):
    """A square PNG of one colour."""
    raw = b''.join(b'\x00' + bytes(color) * size for _ in range(size))

    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def stream_url(handler, channel):
    if 'playlist' in channel:
        return '%s/rti/playlists/%s.json' % (base(handler), channel['playlist'])
    return '%s/stream/%s' % (base(handler), channel['lcn'])


def current_song(channel):
    """The song now on the channel, and the time (UTC, as SongParser reads it) that it began."""
    songs, slot = channel['songs'], int((time.time() - STARTED) // SONG_SECONDS)
    began = datetime.fromtimestamp(STARTED + slot * SONG_SECONDS, timezone.utc)
    return songs[slot % len(songs)], began.strftime('%Y-%m-%dT%H:%M:%S.%f')[:-3]


def icy_title(channel):
    """The song now on the channel, written in the channel's metadata format."""
    song, began = current_song(channel)
    values = {'trackTitle': song['title'], 'artistName': song['artist'], 'albumName': song.get('album', ''),
              'year': song.get('year', ''), 'duration': song.get('duration', ''), 'startTime': began}
    tags = channel.get('format', DEFAULT_FORMAT).split('~')
    return '~'.join(values.get(tag.strip('[]'), '') for tag in tags)


def clean(text):
    return re.sub(r'[^a-z0-9 àèìòùé]', '', text.lower().replace('+', ' '))


def artists():
    found = {}
    for _, channel in channels():
        for song in channel.get('songs', []):
            found.setdefault(song['artist'], [])
            if int(channel['lcn']) not in found[song['artist']]:
                found[song['artist']].append(int(channel['lcn']))
    return [{'artist': name, 'channels': lcns} for name, lcns in sorted(found.items())]


def tracks():
    for _, channel in channels():
        for song in channel.get('songs', []):
            yield song
    for items in DATA['playlists'].values():
        yield from items


def itunes_search(handler, term):
    words = clean(unquote_plus(term)).split()
    for song in tracks():
        text = clean('%s %s %s' % (song['artist'], song['title'], song.get('album', ''))).split()
        if words and all(word in text for word in words):
            key = hashlib.md5(('%s/%s' % (song['artist'], song['title'])).encode()).hexdigest()[:12]
            return {'resultCount': 1, 'results': [{'artistName': song['artist'], 'trackName': song['title'],
                                                   'artworkUrl100': art_url(handler, key)}]}
    return {'resultCount': 0, 'results': []}


def wikipedia(handler, query):
    pages = DATA['wikipedia']
    if 'gpssearch' in query:
        term = query['gpssearch'][0].strip('"').strip().lower()
        found = [p for p in pages if p['title'].lower().startswith(term)]
    else:
        term = query.get('gsrsearch', [''])[0].strip('"').strip().lower()
        found = [p for p in pages if term in p['title'].lower() or term in p['extract'].lower()]
        found.sort(key=lambda p: not p['extract'])
    if not term or not found:
        return {'batchcomplete': True}
    return {'query': {'pages': [dict(p, thumbnail={'source': art_url(handler, 'wiki-' + p['title'].replace(' ', '_'), 200)})
                                for p in found]}}


def genres(handler, with_contents):
    result = []
    for genre in DATA['genres']:
        slug = genre['name'].lower()
        item = {'id': genre['id'], 'name': genre['name'], 'color': genre['color'], 'position': genre['position'],
                'single_artist': genre['single_artist'], 'uses_dynamic_audio_streams': genre['uses_dynamic_audio_streams'],
                'image_app': art_url(handler, 'genre-' + slug), 'wallpaper': art_url(handler, 'wall-' + slug, 64)}
        if with_contents:
            item['contents'] = [contents(handler, genre, c) for c in genre['channels']]
        result.append(item)
    return {'results': result}


def contents(handler, genre, channel):
    return {'lcn': channel['lcn'], 'title': channel['title'], 'description': channel['description'],
            'stream_url': stream_url(handler, channel), 'related_channels': channel.get('related_channels'),
            'primary_genre': genre['id']}


def episode_url(handler, lcn, index):
    return '%s/episodes/%s/%d.mp3' % (base(handler), lcn, index)


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def log_message(self, fmt, *args):
        if os.environ.get('STUB_LOG'):
            sys.stderr.write('stub: ' + fmt % args + '\n')

    def send(self, body, content_type='application/json', status=200):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlparse(self.path)
        query = parse_qs(url.query, keep_blank_values=True)
        path = url.path.rstrip('/') or '/'
        if path == '/rti/genres':
            return self.send(genres(self, query.get('with_contents', ['true'])[0] == 'true'))
        match = re.fullmatch(r'/rti/genres/(\d+)/contents', path)
        if match:
            genre = next((g for g in DATA['genres'] if g['id'] == int(match.group(1))), None)
            if genre is None:
                return self.send({'error': 'no such genre'}, status=404)
            return self.send({'results': [contents(self, genre, c) for c in genre['channels']]})
        match = re.fullmatch(r'/rti/channels/(\d+)/info', path)
        if match:
            genre, channel = find_channel(match.group(1))
            if channel is None or 'episodes' not in channel:
                return self.send({'error': 'no dynamic stream'}, status=404)
            index = int((time.time() - STARTED) // 3600) % len(channel['episodes'])
            episode = channel['episodes'][index]
            return self.send({'stream_url': episode_url(self, channel['lcn'], index), 'artist': episode['artist'],
                              'title': episode['title'], 'image': art_url(self, 'episode-%s-%d' % (channel['lcn'], index))})
        if path == '/rti/artists':
            return self.send(artists())
        match = re.fullmatch(r'/rti/playlists/(\w+)\.json', path)
        if match and match.group(1) in DATA['playlists']:
            items = DATA['playlists'][match.group(1)]
            return self.send({'Items': [{'id': str(i), 'artist': item['artist'], 'title': item['title'], 'album': item['album'],
                                         'year': item['year'], 'audio': '%s/playlists/%s/%d.mp3' % (base(self), match.group(1), i)}
                                        for i, item in enumerate(items)]})
        match = re.fullmatch(r'/rti/users/([^/]+)/preferences', path)
        if match:
            with LOCK:
                return self.send(PREFERENCES.get(match.group(1), {}))
        if path == '/gigya/notifyLogin':
            if query.get('scope', [''])[0].lower() != 'infinity' or not query.get('userId', [''])[0]:
                return self.send({'errorCode': '400006', 'errorMessage': 'Invalid parameter value'}, status=400)
            return self.send({'sessionInfo': {'sessionToken': uuid.uuid4().hex, 'sessionSecret': uuid.uuid4().hex, 'expires_in': 0}})
        if path == '/itunes/search':
            return self.send(itunes_search(self, query.get('term', [''])[0]))
        if path == '/wiki':
            return self.send(wikipedia(self, query))
        match = re.fullmatch(r'/art/([\w.-]+)/(\d+)x\d+\.png', path)
        if match:
            digest = hashlib.md5(match.group(1).encode()).digest()
            return self.send(png(digest[:3], min(int(match.group(2)), 256)), 'image/png')
        match = re.fullmatch(r'/stream/(\d+)', path)
        if match:
            genre, channel = find_channel(match.group(1))
            if channel is None or 'songs' not in channel:
                return self.send({'error': 'no such stream'}, status=404)
            return self.stream(channel)
        match = re.fullmatch(r'/episodes/(\d+)/(\d+)\.mp3', path)
        if match:
            genre, channel = find_channel(match.group(1))
            episodes = (channel or {}).get('episodes', [])
            if int(match.group(2)) >= len(episodes):
                return self.send({'error': 'no such episode'}, status=404)
            return self.file(episodes[int(match.group(2))]['seconds'])
        match = re.fullmatch(r'/playlists/(\w+)/(\d+)\.mp3', path)
        if match and int(match.group(2)) < len(DATA['playlists'].get(match.group(1), [])):
            return self.file(DATA['playlists'][match.group(1)][int(match.group(2))]['seconds'])
        self.send({'error': 'not found'}, status=404)

    def do_POST(self):
        match = re.fullmatch(r'/rti/users/([^/]+)/preferences', urlparse(self.path).path)
        if not match:
            return self.send({'error': 'not found'}, status=404)
        form = parse_qs(self.rfile.read(int(self.headers.get('Content-Length', 0))).decode('utf-8'))
        with LOCK:
            stored = PREFERENCES.setdefault(match.group(1), {})
            for field in ('channel', 'artist', 'custom'):
                if field in form:
                    stored[field] = form[field][0]
            for field in ('favorites', 'playback_state'):
                if field in form:
                    stored[field] = json.loads(form[field][0])
            self.send(stored)

    def file(self, seconds):
        """A finite MP3 of silence that honours Range requests, so the player can seek in it."""
        body = FRAME * int(seconds / FRAME_SECONDS)
        start, end = 0, len(body) - 1
        match = re.fullmatch(r'bytes=(\d+)-(\d*)', self.headers.get('Range', ''))
        if match:
            start = int(match.group(1))
            end = int(match.group(2)) if match.group(2) else end
        self.send_response(206 if match else 200)
        self.send_header('Content-Type', 'audio/mpeg')
        self.send_header('Accept-Ranges', 'bytes')
        self.send_header('Content-Length', str(end - start + 1))
        if match:
            self.send_header('Content-Range', 'bytes %d-%d/%d' % (start, end, len(body)))
        self.end_headers()
        self.wfile.write(body[start:end + 1])

    def stream(self, channel):
        """A live MP3 stream at its own bit rate after a lead of LEAD_SECONDS, with ICY metadata when
        the client asks for it."""
        icy = self.headers.get('Icy-MetaData') == '1'
        self.send_response(200)
        self.send_header('Content-Type', 'audio/mpeg')
        self.send_header('icy-name', channel['title'])
        if icy:
            self.send_header('icy-metaint', str(META_INT))
        self.send_header('Connection', 'close')
        self.end_headers()
        self.close_connection = True
        audio = FRAME * (META_INT // len(FRAME) + 1)
        sent_since_meta, started, sent = 0, time.time(), 0
        try:
            while True:
                chunk = audio[:META_INT - sent_since_meta] if icy else audio[:META_INT]
                self.wfile.write(chunk)
                sent += len(chunk)
                sent_since_meta += len(chunk)
                if icy and sent_since_meta == META_INT:
                    title = ("StreamTitle='%s';" % icy_title(channel).replace("'", "’")).encode('utf-8')
                    blocks = (len(title) + 15) // 16
                    self.wfile.write(bytes([blocks]) + title.ljust(blocks * 16, b'\x00'))
                    sent_since_meta = 0
                self.wfile.flush()
                ahead = sent / 16000 - (time.time() - started)
                if ahead > LEAD_SECONDS:
                    time.sleep(ahead - LEAD_SECONDS)
        except (BrokenPipeError, ConnectionResetError):
            pass


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    server.daemon_threads = True
    print('stand-in servers on http://127.0.0.1:%d' % port, flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
