// Package dwl loads HLS playlists' items into part files and joins them into one file per loader.
package dwl

import (
	"context"
	"encoding/json"
	"errors"
	"fmt"
	"io"
	"net/http"
	"net/url"
	"os"
	"path"
	"path/filepath"
	"strconv"
	"strings"
	"sync"
	"sync/atomic"
	"time"
)

// Mu guards the fields that loading goroutines change.
var Mu sync.Mutex
var cond = sync.NewCond(&Mu)

func lock() func() { Mu.Lock(); return Mu.Unlock }

// LoaderInfo's Status: 0 stopped, 1 loading, 2 complete, 3 error.
type LoaderInfo struct {
	Url, Name                                  string
	Threads, Speed, LoadedBytes                int
	LoadedDuration, Duration                   float64
	Completed, LoadingCount, All, Size, Status int
	Error                                      string
}

type Settings struct {
	Threads, ErrorRepeat       int
	DownloadPath               string
	DynamicSize, LoadItemsSize bool
	Useragent, Cookies         string
}

type loader struct {
	LoaderInfo
	Cookies, Useragent, Subtitles, SubtitlesFile string
	From, To                                     int
	cancel                                       context.CancelFunc
}

type Manager struct {
	Settings
	Loaders []*loader
}

func newManager() *Manager { return &Manager{Settings: Settings{Threads: 4, ErrorRepeat: 3}} }

// OpenManager rebuilds a Manager saved by SaveSettings, its loaders stopped, or gives a new one.
func OpenManager(data string) *Manager {
	m := newManager()
	if json.Unmarshal([]byte(data), m) != nil {
		return newManager()
	}
	for _, l := range m.Loaders {
		if l.Status == 1 {
			l.Status = 0
		}
		l.Threads, l.Speed = 0, 0
	}
	return m
}

// GetNumbersStr reads the digits of s in order as one number.
func GetNumbersStr(s string) int {
	n, _ := strconv.Atoi(strings.Map(func(r rune) rune {
		if r >= '0' && r <= '9' {
			return r
		}
		return -1
	}, s))
	return n
}

func urlPath(s string) string {
	if u, err := url.Parse(s); err == nil {
		return u.Path
	}
	return s
}

func (m *Manager) at(n int) *loader { defer lock()(); return m.Loaders[n] }
func (m *Manager) file(l *loader) string {
	return filepath.Join(m.DownloadPath, l.Name+".ts")
}

func (m *Manager) Add(u, name, cookies, useragent string) {
	if name == "" {
		name = path.Base(urlPath(u))
		name = strings.TrimSuffix(name, path.Ext(name))
	}
	defer lock()()
	m.Loaders = append(m.Loaders, &loader{LoaderInfo: LoaderInfo{Url: u, Name: name}, Cookies: cookies, Useragent: useragent})
}

func (m *Manager) GetLoaderCookies(n int) string      { defer lock()(); return m.Loaders[n].Cookies }
func (m *Manager) SetLoaderCookies(n int, v string)   { defer lock()(); m.Loaders[n].Cookies = v }
func (m *Manager) GetLoaderUserAgent(n int) string    { defer lock()(); return m.Loaders[n].Useragent }
func (m *Manager) SetLoaderUserAgent(n int, v string) { defer lock()(); m.Loaders[n].Useragent = v }
func (m *Manager) GetLoaderRangeFrom(n int) int       { defer lock()(); return m.Loaders[n].From }
func (m *Manager) GetLoaderRangeTo(n int) int         { defer lock()(); return m.Loaders[n].To }
func (m *Manager) SetSubtitles(n int, v string)       { defer lock()(); m.Loaders[n].Subtitles = v }
func (m *Manager) GetSubtitlesUrl(n int) string       { defer lock()(); return m.Loaders[n].Subtitles }
func (m *Manager) GetSubtitlesFile(n int) string      { defer lock()(); return m.Loaders[n].SubtitlesFile }
func (m *Manager) GetLoaderFileName(n int) string     { defer lock()(); return m.file(m.Loaders[n]) }

func (m *Manager) Len() int { defer lock()(); return len(m.Loaders) }

func (m *Manager) GetLoaderInfo(n int) *LoaderInfo { return &m.at(n).LoaderInfo }

func (m *Manager) GetSettings() *Settings { return &m.Settings }

func (m *Manager) Stop(n int) { defer lock()(); m.Loaders[n].stop() }

func (m *Manager) SetLoaderRange(n, from, to int) {
	defer lock()()
	m.Loaders[n].From, m.Loaders[n].To = from, to
}

// SetLoaderUrl renews the URL and headers of the loader named name.
func (m *Manager) SetLoaderUrl(u, name, useragent, cookies string) {
	defer lock()()
	for _, l := range m.Loaders {
		if l.Name == name {
			l.Url, l.Useragent, l.Cookies = u, useragent, cookies
		}
	}
}

func (m *Manager) SaveSettings() string {
	defer lock()()
	b, _ := json.Marshal(m)
	return string(b)
}

func (l *loader) stop() {
	if l.cancel != nil {
		l.cancel()
		l.cancel = nil
		l.Status, l.Threads, l.Speed = 0, 0, 0
		cond.Broadcast()
	}
}

// Rem stops a loader and takes it out of the list; its files stay.
func (m *Manager) Rem(n int) {
	defer lock()()
	m.Loaders[n].stop()
	m.Loaders = append(m.Loaders[:n], m.Loaders[n+1:]...)
}

// Clean stops a loader, deletes its files and sets its progress back to 0.
func (m *Manager) Clean(n int) {
	defer lock()()
	l := m.Loaders[n]
	l.stop()
	os.RemoveAll(filepath.Join(m.DownloadPath, l.Name))
	os.Remove(m.file(l))
	l.Completed, l.LoadedBytes, l.LoadedDuration, l.Size, l.Status = 0, 0, 0, 0, 0
}

// WaitLoader waits until Completed passes completed (true) or loading ends (false).
func (m *Manager) WaitLoader(n, completed int) bool {
	defer lock()()
	l := m.Loaders[n]
	for l.Completed <= completed && l.cancel != nil {
		cond.Wait()
	}
	return l.Completed > completed
}

type req struct {
	ctx     context.Context
	ua, ck  string
	retries int
	bytes   *int64 // read in this second
}

func first(a, b string) string {
	if a != "" {
		return a
	}
	return b
}

func (m *Manager) req(ctx context.Context, l *loader) *req {
	return &req{ctx, first(l.Useragent, m.Useragent), first(l.Cookies, m.Cookies), m.ErrorRepeat, new(int64)}
}

// get answers the body and Content-Length of u, with up to retries more tries.
func (r *req) get(method, u string) (b []byte, size int64, err error) {
	for try := 0; ; try++ {
		if b, size, err = r.once(method, u); err == nil || try >= r.retries || r.ctx.Err() != nil {
			return
		}
	}
}

func (r *req) once(method, u string) ([]byte, int64, error) {
	q, err := http.NewRequestWithContext(r.ctx, method, u, nil)
	if err != nil {
		return nil, 0, err
	}
	if r.ua != "" {
		q.Header.Set("User-Agent", r.ua)
	}
	if r.ck != "" {
		q.Header.Set("Cookie", r.ck)
	}
	resp, err := http.DefaultClient.Do(q)
	if err != nil {
		return nil, 0, err
	}
	defer resp.Body.Close()
	if resp.StatusCode/100 != 2 {
		return nil, 0, errors.New(resp.Status)
	}
	b, err := io.ReadAll(io.TeeReader(resp.Body, counter{r.bytes}))
	return b, resp.ContentLength, err
}

type counter struct{ n *int64 }

func (c counter) Write(p []byte) (int, error) {
	atomic.AddInt64(c.n, int64(len(p)))
	return len(p), nil
}

func (m *Manager) LoadSubtitles(n int) {
	l := m.at(n)
	Mu.Lock()
	r, u := m.req(context.Background(), l), l.Subtitles
	name := filepath.Join(m.DownloadPath, l.Name+path.Ext(urlPath(u)))
	Mu.Unlock()
	if b, _, err := r.get("GET", u); err == nil && os.WriteFile(name, b, 0o644) == nil {
		defer lock()()
		l.SubtitlesFile = name
	}
}

// Load starts loading in the background, from the parts that are there.
func (m *Manager) Load(n int) {
	defer lock()()
	l := m.Loaders[n]
	if l.cancel == nil {
		ctx, cancel := context.WithCancel(context.Background())
		l.cancel, l.Status, l.Error = cancel, 1, ""
		go m.run(ctx, l)
	}
}

func (m *Manager) run(ctx context.Context, l *loader) {
	err := m.fetch(ctx, l)
	defer lock()()
	if ctx.Err() == nil { // not stopped, cleaned or removed meanwhile
		l.cancel()
		l.cancel, l.Threads, l.Speed, l.Status = nil, 0, 0, 2
		if err != nil {
			l.Status, l.Error = 3, err.Error()
		}
		cond.Broadcast()
	}
}

type item struct {
	uri string
	dur float64
}

// parse reads a media playlist's items, or a master playlist's first stream.
func parse(base string, body []byte) (items []item, stream string) {
	b, _ := url.Parse(base)
	dur, master := 0.0, false
	for _, t := range strings.Split(string(body), "\n") {
		t = strings.TrimSpace(t)
		switch {
		case strings.HasPrefix(t, "#EXTINF:"):
			dur, _ = strconv.ParseFloat(strings.SplitN(t[8:], ",", 2)[0], 64)
		case strings.HasPrefix(t, "#EXT-X-STREAM-INF"):
			master = true
		case t == "" || t[0] == '#':
		default:
			if r, err := url.Parse(t); err == nil && b != nil {
				t = b.ResolveReference(r).String()
			}
			if master {
				return nil, t
			}
			items = append(items, item{t, dur})
			dur = 0
		}
	}
	return items, ""
}

func (m *Manager) fetch(ctx context.Context, l *loader) error {
	Mu.Lock()
	r, s, u, from, to := m.req(ctx, l), m.Settings, l.Url, l.From, l.To
	dir, out := filepath.Join(m.DownloadPath, l.Name), m.file(l)
	Mu.Unlock()
	// set changes the loader only while this load is its own
	set := func(f func()) {
		defer lock()()
		if ctx.Err() == nil {
			f()
		}
	}
	var items []item
	for u != "" {
		b, _, err := r.get("GET", u)
		if err != nil {
			return fmt.Errorf("playlist %s: %v", u, err)
		}
		items, u = parse(u, b)
	}
	if to <= 0 || to > len(items) {
		to = len(items)
	}
	if from < 0 || from > to {
		from = to
	}
	if from == to {
		return errors.New("the playlist lists no items")
	}
	dur, size := 0.0, int64(0)
	for _, it := range items[from:to] {
		dur += it.dur
		if s.LoadItemsSize {
			_, n, _ := r.get("HEAD", it.uri)
			size += n
		}
	}
	os.MkdirAll(dir, 0o755)
	part := func(i int) string { return filepath.Join(dir, fmt.Sprintf("%06d.ts", i)) }
	jobs := make(chan int, to-from)
	done := func(i, n int) {
		l.Completed, l.LoadedBytes, l.LoadedDuration = l.Completed+1, l.LoadedBytes+n, l.LoadedDuration+items[i].dur
	}
	set(func() {
		l.All, l.LoadingCount, l.Duration, l.Size, l.Completed, l.LoadedBytes, l.LoadedDuration = len(items), to-from, dur, int(size), 0, 0, 0
		for i := from; i < to; i++ {
			if st, err := os.Stat(part(i)); err == nil {
				done(i, int(st.Size()))
			} else {
				jobs <- i
			}
		}
	})
	close(jobs)
	wctx, fail := context.WithCancel(ctx)
	defer fail()
	r.ctx = wctx
	busy := 0 // items loading
	go func() {
		t := time.NewTicker(time.Second)
		defer t.Stop()
		for wctx.Err() == nil {
			<-t.C
			set(func() { l.Speed = int(atomic.SwapInt64(r.bytes, 0)) })
		}
	}()
	var wg sync.WaitGroup
	var ferr error
	for w := 0; w < s.Threads || w == 0; w++ {
		wg.Add(1)
		go func() {
			defer wg.Done()
			for i := range jobs {
				if wctx.Err() != nil {
					return
				}
				set(func() { busy++; l.Threads = busy })
				b, _, err := r.get("GET", items[i].uri)
				if err == nil {
					err = write(part(i), b)
				}
				set(func() {
					busy--
					l.Threads = busy
					if err != nil && ferr == nil && wctx.Err() == nil {
						ferr = fmt.Errorf("item %d %s: %v", i, items[i].uri, err)
						fail()
					} else if err == nil {
						done(i, len(b))
						if s.DynamicSize {
							l.Size = l.LoadedBytes / l.Completed * l.LoadingCount
						}
						cond.Broadcast()
					}
				})
			}
		}()
	}
	wg.Wait()
	if ferr != nil || ctx.Err() != nil {
		return ferr
	}
	f, err := os.Create(out)
	total := 0
	for i := from; i < to && err == nil; i++ {
		var b []byte
		if b, err = os.ReadFile(part(i)); err == nil {
			_, err = f.Write(b)
			total += len(b)
		}
	}
	if cerr := f.Close(); err == nil {
		err = cerr
	}
	if err != nil {
		return err
	}
	set(func() { l.Size = total })
	return os.RemoveAll(dir)
}

func write(name string, b []byte) error {
	f, err := os.CreateTemp(filepath.Dir(name), "tmp")
	if err != nil {
		return err
	}
	_, err = f.Write(b)
	if f.Close(); err == nil {
		err = os.Rename(f.Name(), name)
	}
	return err
}
